/*
 * Hands PushService a Firebase message built in the test, as Firebase itself would deliver it. It
 * then checks that a dialog shows the message's title and HTML, and that the server was asked for
 * the text line again. The log mark is taken before delivery, so only requests caused by the push
 * are searched.
 */
package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertTrue;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ua.meltevel.androidtvtenettv.PushService;
import ua.meltevel.androidtvtenettv.host.Host;

/** Push messages: Firebase hands PushService a message; it shows, and the text line is reloaded. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void pushShowsItsMessageAndReloadsTheTextLine() {
        Host host = new Host().start(null);
        long mark = Seen.mark();
        // The quotes are escaped twice because the body sits inside the JSON of the notif field;
        // once parsed, it reads newmessagecome(["","Новости","<b>Завтра новый канал</b>","0"]).
        String body = "newmessagecome([\\\"\\\",\\\"Новости\\\",\\\"<b>Завтра новый канал</b>\\\",\\\"0\\\"])";
        RemoteMessage push = new RemoteMessage.Builder("123@fcm.googleapis.com")
                .addData("notif", "{\"title\":\"Новости\",\"body\":\"" + body + "\"}").build();
        // The service is created by Robolectric and its callback is called directly, with no
        // Firebase connection.
        Robolectric.buildService(PushService.class).create().get().onMessageReceived(push);
        host.settle();
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Новости", "Close")));
        assertTrue(Seen.web(host.topRoot()), Seen.web(host.topRoot()).contains("<b>Завтра новый канал</b>"));
        // The getmarque request shows the text line was reloaded after the push.
        assertTrue(Seen.log(mark).contains("page=getmarque"));
    }
}
