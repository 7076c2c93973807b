/*
 * Drives the app with key presses from the main screen into the Cinemas reel, and checks what is
 * on screen and which requests were logged. Seen.mark() takes a point in the request log, and
 * Seen.log(mark) returns what came after it. The first test covers the reel's previews and the
 * subscription offer of a paid cinema. The second test runs on a TV-sized landscape screen. It
 * plays the free cinema, sets a reminder on its next film, finds that reminder in the list read
 * back from the server, fires its alarm through Robolectric's AlarmManager shadow, and then
 * deletes it.
 */
package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.CinemaBroadcast;
import ua.meltevel.androidtvtenettv.activity.NotifActivity;
import ua.meltevel.androidtvtenettv.activity.VideoActivity;
import ua.meltevel.androidtvtenettv.host.Host;

/** Cinemas: the reel of scheduled cinema broadcasts, from the main menu; a film's reminder, its alarm and its list. */
@RunWith(RobolectricTestRunner.class)
public class CinemasTest {
    @Test
    public void reelPreviewsTheCinemasAndOffersASubscriptionForAPaidOne() throws Exception {
        long logStart = Seen.mark();
        Host host = new Host().start(null);
        // Back opens the menu on TV channels, two downs reach Cinemas, Center opens the reel, and
        // Right moves the focus from the first cinema to the second; a later DPAD_LEFT steps back
        // from there.
        for (String k : new String[]{"BACK", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER", "DPAD_RIGHT"}) host.key(k);
        List<String> reel = host.texts();
        assertTrue(reel.toString(), reel.containsAll(List.of("Cinemas", "Кинозал Премьера", "Кинозал Детский")));
        // The texts are joined because "Started" is only part of a longer label, and containsAll
        // matches whole items only.
        assertTrue(reel.toString(), String.join("|", reel).contains("Started"));
        String req = Seen.log(logStart);
        // Cinema 6 is the one focused after DPAD_RIGHT, so its hash request shows the reel loaded
        // the focused cinema's data.
        assertTrue(req.contains("page=updateprograms") && req.contains("page=getcinemahash&kinozalid=6"));
        host.key("DPAD_LEFT");
        host.key("DPAD_CENTER");   // "Премьера" needs the kino_1 subscription, which the account lacks
        List<String> offer = host.texts();
        assertTrue(offer.toString(), offer.containsAll(List.of("This broadcast needs a subscription", "Кинозал Премьера")));
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land")
    public void aFreeCinemaPlaysAndItsNextFilmIsRemindedOf() throws Exception {
        Host host = new Host().start(null);
        for (String k : new String[]{"BACK", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER", "DPAD_RIGHT"}) host.key(k);   // "Детский" is free
        // The mark comes after the navigation, so the log read from it holds only the play and
        // reminder requests.
        long mark = Seen.mark();
        host.key("DPAD_CENTER");
        host.idleFor(1000);
        assertTrue(host.top() instanceof VideoActivity);
        // Playing a cinema asks for its hash first, then fetches its stream's playlist from the
        // stream host.
        assertTrue(Seen.log(mark).contains("page=getcinemahash&kinozalid=6") && Seen.log(mark).contains("GET http://stream.example/cinema/6/index.m3u8"));
        for (String k : new String[]{"DPAD_UP", "DPAD_DOWN", "DPAD_CENTER", "DPAD_RIGHT", "DPAD_CENTER"}) host.key(k);   // the schedule's next film: Remind me
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Add reminder", "Once")));
        host.key("DPAD_CENTER");
        assertTrue(host.texts().toString(), host.texts().contains("Remove reminder"));
        // The reminder's id is taken from the add request itself and looked up among cinema 6's
        // broadcasts, so the test works for whichever film is next in the schedule.
        Matcher id = Pattern.compile("addelfutrec2&addelfut=(\\d+)").matcher(Seen.log(mark));
        assertTrue(id.find());
        CinemaBroadcast film = Utils.itemById(id.group(1), IPTV.getData().getCinemaBroadcasts().get("6"));
        // HH:mm in the JVM's default time zone: a film starting at 18:30 gives "18:30", the form
        // the list and the notification show.
        String time = new SimpleDateFormat("HH:mm").format(film.getStartMillis());
        for (String k : new String[]{"BACK", "BACK", "BACK"}) host.key(k);   // the schedule, the player, then the menu on Cinemas
        // With no keys given, reach only checks that the focus is already on Cinemas, and fails
        // otherwise.
        MenuSteps.reach(host, "Cinemas");
        host.key("DPAD_LEFT");
        host.key("DPAD_CENTER");    // its reminders icon: the list read back from the server
        List<String> list = host.texts();
        assertTrue(list.toString(), list.containsAll(List.of("Cinema reminders", film.getName().toString())) && list.stream().anyMatch(t -> t.endsWith(" " + time)));
        AlarmManager alarms = (AlarmManager) host.top().getSystemService(Context.ALARM_SERVICE);
        // The earliest scheduled alarm is taken, and sending its PendingIntent fires it as if its
        // time had come; settle lets the resulting activity start.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        host.settle();
        assertTrue(host.top() instanceof NotifActivity);
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Reminders", "Кинозал Детский", time + " " + film.getName())));
        host.key("BACK");
        // Back returns from the notification to the reminders list, where the two presses delete
        // the focused reminder.
        for (String k : new String[]{"DPAD_CENTER", "DPAD_CENTER"}) host.key(k);   // deleted in the list: this one only
        assertTrue(host.texts().toString(), !host.texts().contains("Cinema reminders"));
        String req = Seen.log(mark);
        // (?s) lets .* cross log lines, and the backreference \1 forces the delete request to
        // carry the same id as the earlier add, in that order.
        assertTrue(req, req.matches("(?s).*page=addelfutrec2&addelfut=(\\d+)&arg_delete=0&flagg=0.*page=addelfutrec2&addelfut=\\1&arg_delete=1&flagg=0.*"));
    }
}
