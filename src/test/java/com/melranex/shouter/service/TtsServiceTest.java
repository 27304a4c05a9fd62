/*
 * Tests that TtsService speaks queued jobs in arrival order while running in the foreground. Each
 * job is handed in through a start intent, and speech waits for the engine's init callback. The
 * service stops itself only after the main looper runs, and destroying it shuts the engine down. A
 * failed engine init stops the service without speaking anything.
 */
package com.melranex.shouter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.melranex.proshouter.R;
import com.melranex.shouter.AppTest;
import com.melranex.shouter.ui.ShouterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;

public class TtsServiceTest extends AppTest {

    private ServiceController<TtsService> startService(Bundle job) {
        TtsService.start(app, job);
        // TtsService.start only issues a start intent, so the service is built from the captured
        // intent and given start id 1.
        return Robolectric.buildService(TtsService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void jobsAreSpokenInOrderInTheForegroundThenServiceStops() {
        ServiceController<TtsService> controller = startService(SpeechEngine.createJob("call", "Bob"));
        Bundle sms = SpeechEngine.createJob("sms", "");
        sms.putString("address", "5551234");
        sms.putString("content", "Hi");
        // The second job reaches the same running service as start id 2 and is queued behind the
        // call.
        TtsService service = controller.withIntent(TtsService.createIntent(app, sms)).startCommand(0, 2).get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Speaking", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals(ShouterActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Nothing is spoken until the engine reports init.
        assertTrue(tts.getSpokenTextList().isEmpty());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Call jobs are spoken as "Call from" plus the name, and sms jobs as "Message from" plus
        // the address, a full stop and the content.
        assertEquals(Arrays.asList("Call from Bob", "Message from 5551234. Hi"), tts.getSpokenTextList());
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Self-stop happens only once the main looper runs pending work, after speaking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertTrue(tts.isShutdown());
    }

    @Test
    public void engineFailingToStartStopsTheService() {
        TtsService service = startService(SpeechEngine.createJob("battery", "80")).get();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // An ERROR init drops the pending battery job unspoken and stops the service.
        tts.getOnInitListener().onInit(TextToSpeech.ERROR);
        assertTrue(tts.getSpokenTextList().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
