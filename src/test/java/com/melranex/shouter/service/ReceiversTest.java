/*
 * Tests the SMS and phone-state receivers by broadcasting their intents and reading back the
 * queued job. SMS text arrives as hand-built GSM PDUs in two parts, which must come out joined.
 * The pk_read_sms and pk_enable_sms settings can drop the text or the whole job, and only a
 * ringing call is spoken.
 */
package com.melranex.shouter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.melranex.shouter.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class ReceiversTest extends AppTest {

    // A GSM SMS-DELIVER PDU: no service centre, from 5551234, sent 2026-12-16 12:00, its text in UCS-2.
    private static byte[] pdu(String text) {
        // UTF-16BE uses two bytes per character, so "Hello " gives 12 body bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The 18-byte header ends with the body length in bytes, so the declared length matches
        // the UCS-2 text appended after it.
        return ByteBuffer.allocate(18 + body.length).put(new byte[]{0, 4, 7, (byte) 0x81, 0x55, 0x15, 0x32,
                (byte) 0xF4, 0, 8, 0x62, 0x21, 0x61, 0x21, 0, 0, 0, (byte) body.length}).put(body).array();
    }

    private Bundle receive(Intent intent) {
        // Running AsyncTask work inline, then idling the main looper, completes the receiver's
        // work before nextJob reads the result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return nextJob();
    }

    private Bundle receiveSms() {
        // The two parts keep the trailing space of "Hello ", so joining them without a separator
        // gives "Hello world".
        return receive(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("format", "3gpp")
                .putExtra("pdus", new Object[]{pdu("Hello "), pdu("world")}));
    }

    private Bundle receiveCall(String state) {
        return receive(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234"));
    }

    @Test
    public void incomingSmsIsSpokenWithItsPartsJoined() {
        Bundle job = receiveSms();
        assertEquals("sms", job.getString("type"));
        assertEquals("5551234", job.getString("address"));
        assertEquals("Hello world", job.getString("content"));
    }

    @Test
    public void smsSettingsLeaveOutTextOrJob() {
        setting("pk_read_sms", false);
        assertNull(receiveSms().getString("content"));
        setting("pk_enable_sms", false);
        // With pk_enable_sms off, no job is queued at all, whereas pk_read_sms alone only drops
        // the content.
        assertNull(receiveSms());
    }

    @Test
    public void ringingPhoneCallIsSpokenAndIdleIsNot() {
        Bundle job = receiveCall(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals("call", job.getString("type"));
        assertEquals("5551234", job.getString("address"));
        // The idle state queues nothing.
        assertNull(receiveCall(TelephonyManager.EXTRA_STATE_IDLE));
    }
}
