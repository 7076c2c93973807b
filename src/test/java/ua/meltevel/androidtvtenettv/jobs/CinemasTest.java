package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ua.meltevel.androidtvtenettv.host.Host;

/** Cinemas: the reel of scheduled cinema broadcasts, from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class CinemasTest {
    @Test
    public void reelPreviewsTheCinemasAndOffersASubscriptionForAPaidOne() throws Exception {
        long logStart = Seen.mark();
        Host host = new Host().start(null);
        for (String k : new String[]{"BACK", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER", "DPAD_RIGHT"}) host.key(k);
        List<String> reel = host.texts();
        assertTrue(reel.toString(), reel.containsAll(List.of("Cinemas", "Кинозал Премьера", "Кинозал Детский")));
        assertTrue(reel.toString(), String.join("|", reel).contains("Started"));
        String req = Seen.log(logStart);
        assertTrue(req.contains("page=updateprograms") && req.contains("page=getcinemahash&kinozalid=6"));
        host.key("DPAD_LEFT");
        host.key("DPAD_CENTER");   // "Премьера" needs the kino_1 subscription, which the account lacks
        List<String> offer = host.texts();
        assertTrue(offer.toString(), offer.containsAll(List.of("This broadcast needs a subscription", "Кинозал Премьера")));
    }
}
