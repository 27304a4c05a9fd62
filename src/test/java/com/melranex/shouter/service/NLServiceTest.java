/*
 * Tests the notification listener by feeding built notifications straight into
 * onNotificationPosted and checking the job bundle it leaves, or null when none. Setup registers
 * one default SMS package and three shout rows. A row with shout 1 yields text, and shout 0 yields
 * a job without text. The default SMS package yields sms jobs, and call notifications yield call
 * jobs. Ongoing flags, audio mode and settings decide whether any job starts.
 */
package com.melranex.shouter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.melranex.shouter.AppTest;
import com.melranex.shouter.database.Contracts;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTelephony.ShadowSms;

public class NLServiceTest extends AppTest {
    private NLService service;

    @Before
    public void createService() {
        // The service is only built and created, so each test drives it by calling
        // onNotificationPosted directly.
        service = Robolectric.buildService(NLService.class).create().get();
        // The SMS package also gets its own row below, which lets the rules test check how a row
        // and SMS handling interact.
        ShadowSms.setDefaultSmsPackage("com.example.sms");
        // Shout 1 means the job carries the title and text; the quiet row with shout 0 still
        // starts a job, but without content.
        insert(Contracts.ShoutsTable.URI, "package", "com.example.app", "shout", 1);
        insert(Contracts.ShoutsTable.URI, "package", "com.example.quiet", "shout", 0);
        insert(Contracts.ShoutsTable.URI, "package", "com.example.sms", "shout", 1);
    }

    /**
     * Builds a notification with a fixed title "Ann" and text "Body", posts it, and returns the
     * next job, or null if none was queued.
     */
    private Bundle post(String pkg, String category, String channel, boolean ongoing) throws Exception {
        Notification notification = new Notification.Builder(app, channel).setCategory(category).setOngoing(ongoing)
                .setContentTitle("Ann").setContentText("Body").build();
        // The package is passed as both package and op package, with id 1, no tag and the current
        // user.
        service.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification,
                Process.myUserHandle(), null, 0));
        // drain runs before nextJob, so the returned bundle reflects everything the service did
        // for this post.
        drain();
        return nextJob();
    }

    @Test
    public void appNotificationIsSpokenWithTextWhenItsRowSaysSo() throws Exception {
        Bundle job = post("com.example.app", null, "c", false);
        assertEquals("notification", job.getString("type"));
        assertEquals("com.example.app", job.getString("address"));
        assertEquals("Ann\nBody", job.getString("content"));
        // The quiet package's row still starts a job, only without content.
        assertNull(post("com.example.quiet", null, "c", false).getString("content"));
    }

    @Test
    public void appNotificationWithoutRowOngoingOrSettingOffStartsNothing() throws Exception {
        // An unknown package, an ongoing notification from a known one, and the
        // pk_enable_notification setting switched off each start no job.
        assertNull(post("com.example.other", null, "c", false));
        assertNull(post("com.example.app", null, "c", true));
        setting("pk_enable_notification", false);
        assertNull(post("com.example.app", null, "c", false));
    }

    @Test
    public void smsAppNotificationIsSpokenBySenderAndText() throws Exception {
        Bundle job = post("com.example.sms", "msg", "c", false);
        assertEquals("sms", job.getString("type"));
        assertEquals("Ann", job.getString("address"));
        assertEquals("Body", job.getString("content"));
        // One SMS notification queues exactly one job.
        assertNull(nextJob());
        setting("pk_read_sms", false);
        // With pk_read_sms off, the sms job still starts but carries no text.
        assertNull(post("com.example.sms", "msg", "c", false).getString("content"));
    }

    @Test
    public void callingAppRingIsSpokenUnlessAlreadyInCall() throws Exception {
        Bundle job = post("com.example.voip", "call", "c", true);
        assertEquals("call", job.getString("type"));
        assertEquals("Ann", job.getString("name"));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        assertNull(post("com.example.voip", "call", "c", true));
    }

    @Test
    public void rulesMatchOwnRuleFirstThenCategoryChannelAndOngoing() throws Exception {
        // Its "email" category makes the SMS package's notification a plain notification job
        // rather than an sms one.
        assertEquals("notification", post("com.example.sms", "email", "c", false).getString("type"));
        ShadowSms.setDefaultSmsPackage("com.google.android.apps.messaging");
        // A messaging app with no category still counts as sms once it is the default SMS package.
        assertEquals("sms", post("com.google.android.apps.messaging", null, "c", false).getString("type"));
        // Here the channel, not the category, marks the call, and it only counts while ongoing:
        // the "messages" channel starts nothing.
        assertEquals("call", post("org.telegram.messenger", null, "incoming_calls4", true).getString("type"));
        assertNull(post("org.telegram.messenger", null, "messages", true));
        // A "call" category that is not ongoing starts no job.
        assertNull(post("com.example.voip", "call", "c", false));
    }

    @Test
    public void usbNotificationSpeaksBatteryLevel() throws Exception {
        // The USB notification itself queues nothing; the battery job shows up only after
        // runBatteryCheck, named with the level "80".
        assertNull(post("android", null, "USB", true));
        Bundle job = runBatteryCheck();
        assertEquals("battery", job.getString("type"));
        assertEquals("80", job.getString("name"));
    }
}
