package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tenet.lib.tv.IPTV;
import tenet.lib.tv.IPTVData;
import ua.meltevel.androidtvtenettv.host.Host;

/** Background refresh: after the start the programme guide and the cinema schedule load; the reel shows the current programme. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRefreshTest {
    @Test
    public void guideAndCinemaScheduleLoadAndTheReelShowsTheCurrentProgramme() {
        long mark = Seen.mark();
        Host host = new Host().start(null);
        host.key("BACK");
        host.key("DPAD_CENTER");    // TV channels
        String log = Seen.log(mark);
        assertTrue(log.contains("page=updateallprogs&date=" + IPTVData.getServerTodayDay() + "&chid=0"));
        assertTrue(log.contains("page=updateprograms"));
        String now = IPTV.getData().getChannelById("101").getBroadcastByTime(IPTVData.getCurTime()).name;
        assertTrue(now + " " + host.texts(), host.texts().contains(now));
    }
}
