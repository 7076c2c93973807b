/*
 * Starts the main activity with crafted intents and checks what the first screen shows. link()
 * builds a VIEW intent on the tenet scheme for the film and channel cases. The notif case sends a
 * Gson-serialised Notif as a string extra on an intent with no action or data.
 */
package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tenet.lib.tv.types.Broadcast;
import tenet.lib.tv.types.Notif;
import ua.meltevel.androidtvtenettv.host.Host;

/**
 * Start intents (ReelMainActivity.processStartIntent): a tenet:// film link opens the film's
 * details; a link to a channel, or a "notif" extra for a cinema, that the account has not bought
 * offers the subscription.
 */
@RunWith(RobolectricTestRunner.class)
public class StartIntentsTest {
    private static Intent link(String path) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("tenet://ua.meltevel.androidtvtenettv/item/" + path));
    }

    @Test
    public void filmLinkOpensTheFilmDetails() {
        Host host = new Host().start(link("film?id=1003&name=Путь%20домой&channelId=2&duration=7200&url=1003"));
        // The title is checked with a plain space, so the %20 in the link's name parameter must
        // come through decoded.
        assertTrue(host.texts().toString(), host.texts().contains("Путь домой"));
    }

    @Test
    public void lockedChannelLinkOffersTheSubscription() {
        Host host = new Host().start(link("channel?id=3_103&channelId=-1"));
        assertTrue(host.texts().toString(), host.texts().contains("This channel needs a subscription"));
    }

    @Test
    public void notifExtraForAnUnboughtCinemaOffersTheSubscription() {
        Notif notif = new Notif(new Broadcast().setIdAndName("x", "Премьера")).setChannel("5", "Кинозал Премьера").setType("k");
        // The extra holds JSON text, not a Parcelable, so the receiving side has to parse it back
        // into a Notif.
        Host host = new Host().start(new Intent().putExtra("notif", new Gson().toJson(notif)));
        assertTrue(host.texts().toString(), host.texts().contains("This broadcast needs a subscription"));
    }
}
