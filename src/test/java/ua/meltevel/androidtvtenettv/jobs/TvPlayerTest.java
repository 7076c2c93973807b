/*
 * Robolectric tests of the TV player on one device account. They drive the app by key names and
 * read back on-screen texts, focused views and the request log text after a Seen mark. player()
 * opens the reel's first channel, and planet() opens channel 7 and waits until it plays. action()
 * and more() reach the overlay's actions and the More menu by counted DPAD moves, so those counts
 * depend on the order of the items. Repeated requests are counted by splitting the log on the
 * request text. Several tests undo their change on the account: a favourite toggled twice, a lock
 * and then an unlock, the engine back to Exo, the timer off.
 */
package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.activity.ReelMainActivity;
import ua.meltevel.androidtvtenettv.activity.VideoActivity;
import ua.meltevel.androidtvtenettv.host.Device;
import ua.meltevel.androidtvtenettv.host.Host;

/** The TV player: live playback and zapping, its favourite action, its More menu and the long-play timer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class TvPlayerTest {
    /**
     * Every test here shares this MAC, so a change made by one test is seen by the later ones.
     */
    @ClassRule
    public static final Device DEVICE = Device.mac("00:11:22:33:44:e0");   // favourites, categories and player settings change on its own account

    /** The first channel of the reel opened in the player. */
    static Host player() {
        Host host = new Host().start(null);
        // BACK, then OK, opens the channel reel; the second OK opens its focused first channel in
        // the player.
        host.key("BACK");
        host.key("DPAD_CENTER");
        host.key("DPAD_CENTER");
        return host;
    }

    /** Планета (number 7, its stream with Russian and English audio) opened from the reel, once it plays. */
    static Host planet() {
        Host host = new Host().start(null);
        host.key("BACK");
        host.key("DPAD_CENTER");
        // The digit picks the channel by number. The 2600 ms idle lets the number entry open the
        // channel by itself before waiting for playback.
        host.key("7");
        host.idleFor(2600);
        untilPlaying(host);
        return host;
    }

    static boolean playing(Host host) {
        // The cast assumes the top activity is a VideoActivity; any other top activity throws a
        // ClassCastException.
        return ((VideoActivity) host.top()).getPlaybackFragment().getController().getPlayerAdapter().isPlaying();
    }

    /** Runs the looper until the player plays (its stream loaded), up to 10 s. */
    static void untilPlaying(Host host) {
        // 20 rounds of 500 ms give at most 10 s. The loop returns without failing if playback
        // never starts, so a caller's later assertion is what fails.
        for (int i = 0; i < 20 && !playing(host); i++) host.idleFor(500);
    }

    /** The overlay's action n places right of the one focused first (programmes): 2 favourite, 3 More. */
    private static String action(Host host, int n) {
        // OK brings up the overlay with the programmes action focused. n RIGHT presses then move
        // to the wanted action.
        host.key("DPAD_CENTER");
        for (int i = 0; i < n; i++) host.key("DPAD_RIGHT");
        // The label is read before the press, so it names the action as it stood before this call
        // changed anything. String.valueOf turns a missing description into "null" instead of
        // throwing.
        String label = String.valueOf(host.topRoot().findFocus().getContentDescription());
        host.key("DPAD_CENTER");
        return label;
    }

    @Test
    public void liveChannelPlaysAndZapsAndALockedNeighbourOffersASubscription() {
        // The mark comes before the player opens, so the log includes its first link and stream
        // requests.
        long mark = Seen.mark();
        Host host = player();
        assertTrue(host.top() instanceof VideoActivity);
        assertTrue(host.texts().toString(), host.texts().contains("1. Демо Один"));
        String log = Seen.log(mark);
        assertTrue(log, log.contains("page=gettemptvlink") && log.contains("GET http://stream.example/ch101/index.m3u8"));
        host.key("CHANNEL_UP");
        // The idle lets the new channel request its stream before the log is read.
        host.idleFor(1000);
        assertTrue(host.texts().toString(), host.texts().contains("2. Новости 24"));
        assertTrue(Seen.log(mark), Seen.log(mark).contains("GET http://stream.example/ch102/index.m3u8"));
        host.key("CHANNEL_UP");     // Спорт HD: its packet is not bought
        assertTrue(host.texts().toString(), host.texts().contains("This channel needs a subscription"));
        // One CHANNEL_DOWN must land on channel 1. That holds only if the refused channel 3 did
        // not become the current one.
        host.key("BACK");
        host.key("CHANNEL_DOWN");
        assertTrue(host.texts().toString(), host.texts().contains("1. Демо Один"));
    }

    @Test
    public void videoModeActionSavesTheChannelsAspect() {
        Host host = player();
        long mark = Seen.mark();
        action(host, 1);
        for (int i = 0; i < 4; i++) host.key("DPAD_CENTER");    // all five modes: the first one again
        // The count is the number of parts minus one: five requests split the log into six parts.
        // Each occurrence is followed by its mode value, so split drops no trailing empty part
        // that would lower the count.
        assertEquals(Seen.log(mark), 5, Seen.log(mark).split("page=saveaspect&chennid=101&newmode=").length - 1);
    }

    @Test
    public void favouriteActionTogglesTheChannelOnTheServerAndInTheReel() {
        Host host = player();       // Демо Один is a favourite of the zapper account
        long mark = Seen.mark();
        // The label read before the press says to remove the like, so the channel was a favourite.
        // The press then sends the first toggle request.
        assertEquals("Снять отметку Нравится", action(host, 2));
        assertTrue(Seen.log(mark), Seen.log(mark).contains("page=addfuturedchanel&chanelid=101"));
        host.key("DPAD_CENTER");    // again: a favourite once more
        // Two requests for channel 101 mean the second press also reached the server, leaving the
        // channel a favourite again.
        assertEquals(2, Seen.log(mark).split("page=addfuturedchanel&chanelid=101").length - 1);
        host.key("BACK");
        host.key("CHANNEL_UP");     // Новости 24 becomes a favourite: the reel shows it in Избранное
        action(host, 2);
        host.key("BACK");
        host.key("BACK");
        java.util.List<String> reel = host.texts();
        // The sublist starts at the Избранное heading, so Новости 24 must appear after it. If
        // Избранное is missing, indexOf returns −1 and subList throws.
        assertTrue(reel.toString(), reel.subList(reel.indexOf("Избранное"), reel.size()).contains("Новости 24"));
        host.key("DPAD_CENTER");    // Новости 24 again: no longer a favourite
        // The remove label shows that 102 is now a favourite, and this press removes it. The two
        // requests for 102 leave it as it was.
        assertEquals("Снять отметку Нравится", action(host, 2));
        assertEquals(2, Seen.log(mark).split("page=addfuturedchanel&chanelid=102").length - 1);
    }

    @Test
    public void parentalLockOfAChannelNeedsThePin() throws Exception {
        Host host = player();
        // The lock acts on channel 2, which matches the usluid 2_102 checked below.
        host.key("CHANNEL_UP");
        action(host, 3);
        assertTrue(host.texts().toString(), host.texts().containsAll(java.util.List.of("Parental control", "Send a message")));
        host.key("DPAD_CENTER");
        assertTrue(host.texts().toString(), host.texts().contains("Turn on parental control"));
        long mark = Seen.mark();
        Ui.digits(host, "1234");
        Ui.tap(host, null, R.id.but_apply);
        assertTrue(host.texts().toString(), host.texts().contains("Wrong PIN code"));
        // Four clears erase the wrong PIN 1234 digit by digit before the right one, 1111.
        for (int i = 0; i < 4; i++) Ui.tap(host, null, R.id.but_clear);
        Ui.digits(host, "1111");
        Ui.tap(host, null, R.id.but_apply);     // locked: the player closes
        // newclosed=2 locks the channel; the unlock below sends newclosed=1 for the same usluid.
        assertTrue(Seen.log(mark), Seen.log(mark).contains("page=chengeclosed&pincode=1111&newclosed=2&uslugatype=2&usluid=2_102"));
        // The player closed after locking, so this OK reopens the focused Новости 24 from the
        // reel.
        host.key("DPAD_CENTER");    // Новости 24 again (parental control itself is off: it plays), and unlocked
        action(host, 3);
        host.key("DPAD_CENTER");
        assertTrue(host.texts().toString(), host.texts().contains("Turn off parental control"));
        Ui.digits(host, "1111");
        Ui.tap(host, null, R.id.but_apply);
        assertTrue(Seen.log(mark), Seen.log(mark).contains("page=chengeclosed&pincode=1111&newclosed=1&uslugatype=2&usluid=2_102"));
    }

    @Test
    public void problemReportIsSentFromTheMoreMenu() {
        Host host = player();
        action(host, 3);
        host.key("DPAD_DOWN");
        host.key("DPAD_DOWN");
        // Two places down from the More menu's first item is "Send a message"; the first OK below
        // picks the focused problem.
        host.key("DPAD_CENTER");    // Send a message: its tree of problems
        assertTrue(host.texts().toString(), host.texts().contains("Отсутствует или испорчен текущий канал"));
        long mark = Seen.mark();
        host.key("DPAD_CENTER");
        host.key("DPAD_CENTER");
        // chen carries the current channel, 1_101 for Демо Один.
        assertTrue(Seen.log(mark), Seen.log(mark).contains("page=report&chen=1_101"));
        assertEquals("Thank you for your message", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** More (the overlay's action 3), then its item n places down: 1 player, 2 message, 3 categories. */
    private static void more(Host host, int down) {
        action(host, 3);
        for (int i = 0; i < down; i++) host.key("DPAD_DOWN");
        host.key("DPAD_CENTER");
    }

    @Test
    public void anotherPlayerEngineRestartsThePlayerAndIsSaved() {
        Host host = player();
        // The first activity is kept so the test can prove that changing the engine started a new
        // VideoActivity.
        android.app.Activity first = host.top();
        long mark = Seen.mark();
        more(host, 1);
        assertTrue(host.texts().toString(), host.texts().containsAll(java.util.List.of("VLC", "Exo", "VideoView")));
        host.key("DPAD_DOWN");      // from Exo to VideoView (Android's MediaPlayer)
        host.key("DPAD_CENTER");
        assertTrue(host.top() != first && host.top() instanceof VideoActivity);
        // A MediaPlayer-based adapter confirms that the VideoView choice took effect in the new
        // activity.
        assertTrue(((VideoActivity) host.top()).getPlaybackFragment().getController().getPlayerAdapter()
                instanceof ua.meltevel.androidtvtenettv.controller.MyMediaPlayerAdapter);
        // The two choices send player_id=0 for VideoView and player_id=2 for Exo; the second
        // request restores Exo.
        assertTrue(Seen.log(mark), Seen.log(mark).contains("page=saveuserdata&player_id=0"));
        more(host, 1);
        host.key("DPAD_UP");        // back to Exo
        host.key("DPAD_CENTER");
        assertTrue(Seen.log(mark), Seen.log(mark).contains("page=saveuserdata&player_id=2"));
    }

    @Test
    public void newCategoryFromThePlayerTakesTheChannel() {
        Host host = player();
        more(host, 3);
        assertTrue(host.texts().toString(), host.texts().contains("Add this channel to a category or remove it from one"));
        host.key("DPAD_CENTER");    // New category
        // Next with an empty name must be refused with "Enter a name", and it must send no
        // request.
        Ui.next(host);              // no name yet
        assertTrue(host.texts().toString(), host.texts().contains("Enter a name"));
        long mark = Seen.mark();
        host.type("Из плеера");
        Ui.next(host);              // created, and the menu again
        assertTrue(Seen.log(mark), Seen.log(mark).contains("page=editmycategory&categoryid=0&newmycatname=Из плеера"));
        assertTrue(host.texts().toString(), host.texts().contains("Add to category: Из плеера"));
        host.key("DPAD_CENTER");    // the new category is focused
        // The mycategoryid is m_ followed by digits; the regex takes any number, because the new
        // category's id is not known ahead of time.
        assertTrue(Seen.log(mark), Seen.log(mark).matches("(?s).*page=myaddfuturedchanel&chanelid=101&mycategoryid=m_\\d+.*"));
    }

    @Test
    public void audioTrackChoiceGoesToThePlayer() throws Exception {
        Host host = planet();
        // Four places down in the More menu, the audio language list is checked here on Планета,
        // whose stream has two audio tracks.
        more(host, 4);
        assertTrue(host.texts().toString(), host.texts().containsAll(java.util.List.of("Язык", "ru", "en")));
        host.key("DPAD_DOWN");
        host.key("DPAD_CENTER");
        // The private player field is read through reflection. If the current adapter is not an
        // ExoPlayerAdapter, f.get throws an IllegalArgumentException.
        java.lang.reflect.Field f = ua.meltevel.androidtvtenettv.controller.ExoPlayerAdapter.class.getDeclaredField("player");
        f.setAccessible(true);
        com.google.android.exoplayer2.ExoPlayer exo = (com.google.android.exoplayer2.ExoPlayer)
                f.get(((VideoActivity) host.top()).getPlaybackFragment().getController().getPlayerAdapter());
        // Choosing the second language item, en, must reach the track selector as the only
        // preferred audio language.
        assertEquals(java.util.List.of("en"), ((com.google.android.exoplayer2.trackselection.DefaultTrackSelector)
                exo.getTrackSelector()).getParameters().preferredAudioLanguages);
    }

    @Test
    public void longPlayTimerFromSettingsClosesThePlayerAfterFourHours() throws Exception {
        Host host = new Host().start(null);
        MenuSteps.menu(host, "Settings");
        host.key("DPAD_DOWN");
        // One row down in Settings, then fourteen moves right reach the timer item.
        MenuSteps.reach(host, "Таймер отключения", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT",
                "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT");
        long mark = Seen.mark();
        host.key("DPAD_CENTER");
        assertTrue(Seen.log(mark), Seen.log(mark).contains("page=updateautooff&newlevel=1"));
        // The focused item must show the timer as Yes after the press.
        assertEquals(java.util.List.of("Таймер отключения", "Yes"), MenuSteps.focus(host));
        host.key("BACK");
        // Five UP presses return to the menu's first item, the channel reels.
        for (int i = 0; i < 5; i++) host.key("DPAD_UP");
        host.key("DPAD_CENTER");    // the channel reel
        host.key("DPAD_CENTER");    // Демо Один plays: the timer runs on the looper's clock
        // Advancing the system clock four hours trips the timer without waiting in real time; the
        // idle then lets its dialog appear.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofHours(4));
        host.idleFor(500);
        // The second text must be the countdown line, so the dialog's title comes first in
        // texts().
        assertTrue(host.texts().toString(), host.texts().contains("Таймер отключения") && host.texts().get(1).startsWith("Выключение через: "));
        // 10 s with no key press lets the countdown run out.
        host.idleFor(10000);        // no key within the countdown: the player closes, its dialog with it
        assertTrue(host.texts().toString(), host.top() instanceof ReelMainActivity && !host.texts().contains("Таймер отключения"));
        // The timer is switched off on the server directly, without the UI; the response is not
        // checked.
        MenuSteps.get("http://tv.provider.example/iptv/all11/ajax.php?page=updateautooff&newlevel=0&agent=AndroidTV&macaddr=00:11:22:33:44:e0");  // off again
    }
}
