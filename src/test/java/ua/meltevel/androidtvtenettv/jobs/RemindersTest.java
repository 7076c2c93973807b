package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import tenet.lib.base.utils.TimeUtils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.IPTVData;
import tenet.lib.tv.types.Broadcast;
import tenet.lib.tv.types.Channel;
import tenet.lib.tv.types.Notif;
import ua.meltevel.androidtvtenettv.activity.NotifActivity;
import ua.meltevel.androidtvtenettv.activity.VideoActivity;
import ua.meltevel.androidtvtenettv.card_items.NotifFutureCardItem;
import ua.meltevel.androidtvtenettv.dialogs.DialogFullScreen;
import ua.meltevel.androidtvtenettv.host.Device;
import ua.meltevel.androidtvtenettv.host.Host;
import ua.meltevel.androidtvtenettv.reelview.ReelNotifListView;

/**
 * Reminders: a future programme's reminder is added as the programme guide adds it, listed and
 * deleted there; added again, its alarm brings NotifActivity with it, whose row plays the channel.
 * The cinephile's box: the reminder it leaves shows in no other test's menus.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    @ClassRule
    public static final Device DEVICE = Device.mac("00:11:22:33:44:cc");

    @Test
    public void reminderIsAddedListedDeletedAndItsAlarmShowsItAndPlays() throws Exception {
        Host host = new Host().start(null);
        long mark = Seen.mark();
        Channel ch = IPTV.getData().getChannelById("102");
        long tomorrow = IPTVData.getCurTime() + 24 * 3600 * 1000L;
        IPTV.get().loadBroadcasts(ch, null, TimeUtils.getDayText(tomorrow, null).toString());   // late in the day: the next one's
        host.settle();
        List<Broadcast> days = new ArrayList<>(ch.getTodayBroadcasts());
        days.addAll(ch.getBroadcasts(tomorrow));
        Broadcast next = null;
        for (Broadcast b : days)
            if (next == null && b.isInFuture(IPTVData.getCurTime())) next = b;
        Notif notif = new Notif(next).setChannel(ch);
        NotifFutureCardItem.addOrDeleteNotif(notif, host.top());   // as the programme guide does
        host.settle();
        assertTrue(host.texts().toString(), host.texts().contains("Remind me when this programme starts"));
        host.key("DPAD_CENTER");    // Once
        assertTrue(Seen.log(mark).contains("page=addelfutrec&addelfut=" + next.id + "&arg_delete=0&flagg=0"));

        new DialogFullScreen(new ReelNotifListView(host.top()).setNotifs(false)).show();   // the context icon's list
        host.settle();
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Programme reminders", "Новости 24")));
        host.key("DPAD_CENTER");    // the reminder
        assertTrue(host.texts().toString(), host.texts().contains("Delete reminder"));
        host.key("DPAD_CENTER");    // once
        assertTrue(Seen.log(mark).contains("page=addelfutrec&addelfut=" + next.id + "&arg_delete=1&flagg=0"));
        assertTrue(host.texts().toString(), !host.texts().contains("Programme reminders"));   // its row is gone
        host.key("BACK");

        NotifFutureCardItem.addOrDeleteNotif(notif, host.top());
        host.settle();
        host.key("DPAD_CENTER");    // Once again, for the alarm
        AlarmManager alarms = (AlarmManager) host.top().getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        host.settle();
        assertTrue(host.top() instanceof NotifActivity);
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Reminders", "Новости 24")));
        host.key("DPAD_CENTER");    // its row: the channel plays
        assertTrue(host.top() instanceof VideoActivity);
        assertTrue(host.texts().toString(), host.texts().contains("2. Новости 24"));
        assertTrue(Seen.log(mark), Seen.log(mark).contains("GET http://stream.example/ch102/index.m3u8"));
    }
}
