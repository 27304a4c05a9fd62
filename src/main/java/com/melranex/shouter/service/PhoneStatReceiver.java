/*
 * Broadcast receiver for phone state changes. It turns a ringing call into a "call" speech job for
 * TtsService, and the same path serves calls reported by other apps.
 */
package com.melranex.shouter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.melranex.shouter.AppUtils;
import com.melranex.shouter.database.ShouterDatabase;

public class PhoneStatReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The incoming number extra can be absent, in which case address is null and the contact
        // lookup returns null.
        handleCallState(context, intent.getStringExtra(TelephonyManager.EXTRA_STATE),
                intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER), false);
    }

    public static void handleCallState(Context context, String state, String address, boolean fromApp) {
        // Only the ringing state starts anything, and only while the call setting is on; off-hook
        // and idle are ignored.
        if (!TelephonyManager.EXTRA_STATE_RINGING.equals(state)
                || !ShouterDatabase.getInstance(context).getCallSettings().isEnabled()) {
            return;
        }
        // For an app call, the address is spoken as given; otherwise the contact name is looked
        // up, which is null for unknown numbers.
        Bundle job = SpeechEngine.createJob("call", fromApp ? address : AppUtils.getContactName(context, address));
        // The raw address travels with the job so SpeechEngine can say it when the name is empty.
        job.putString("address", address);
        TtsService.start(context, job);
    }
}
