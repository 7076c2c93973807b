/*
 * Robolectric tests of voice input on the search screen, in landscape at 960 by 540 dp. The setup
 * gives the shadow device a resolvable recognition service, a built-in microphone and the
 * RECORD_AUDIO grant. Each test opens search through SearchTest.openSearch, takes the newest
 * shadow SpeechRecognizer, feeds it results or an error, then checks the editor's text or hint and
 * the shown texts.
 */
package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.host.Host;

/**
 * Voice input for search: the device has a recogniser service, a microphone and the permission;
 * the search screen starts listening and the recogniser's answer (given here through Robolectric's
 * recogniser) goes through VoiceEngine into the search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class VoiceSearchTest {
    @Before
    public void deviceWithRecogniser() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = "com.example.recognizer";
        ri.serviceInfo.name = "com.example.recognizer.Service";
        // Registering under RecognitionService.SERVICE_INTERFACE lets a package manager query for
        // recognition services resolve this entry.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
        shadowOf(app.getSystemService(AudioManager.class)).addInputDevice(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build(), false);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Builds the results bundle a recogniser delivers: a one-element list under
     * RESULTS_RECOGNITION holding the phrase.
     */
    private static Bundle said(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return b;
    }

    private static EditText editor(Host host) {
        return host.topRoot().findViewById(R.id.mEditor);
    }

    @Test
    public void aSpokenNameIsSearched() {
        Host host = SearchTest.openSearch();
        // The latest recogniser is the one the search screen created; its last intent must be a
        // speech recognition request.
        ShadowSpeechRecognizer rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, rec.getLastRecognizerIntent().getAction());
        rec.triggerOnResults(said("Один плюс один"));   // VoiceEngine's replacement
        // Checked before settle, so the editor must already hold the replaced text straight after
        // the result arrives.
        assertEquals("1+1", editor(host).getText().toString());
        host.settle();
        rec.triggerOnResults(said("Спорт"));
        host.settle();
        // The message argument prints every shown text when the check fails.
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Channels", "Спорт HD", "Спорт 2")));
    }

    @Test
    public void nothingRecognisedEndsListening() {
        Host host = SearchTest.openSearch();
        // The listening hint is set on open; after ERROR_NO_MATCH it must go back to the plain
        // "Search".
        assertEquals("Search - speak", editor(host).getHint().toString());
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("Search", editor(host).getHint().toString());
    }
}
