/*
 * Background task that turns an incoming SMS broadcast into one spoken message. It joins the
 * message parts, finds the sender's contact name, and hands both to SmsReceiver.speakMessage.
 */
package com.melranex.shouter.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.melranex.shouter.AppUtils;
import com.melranex.shouter.database.AppSettings;
import com.melranex.shouter.database.ShouterDatabase;

public class SmsAsyncTask extends AsyncTask<Void, Void, Void> {
    private final SmsReceiver receiver;
    private final Context context;
    private final Intent intent;

    public SmsAsyncTask(SmsReceiver receiver, Context context, Intent intent) {
        this.receiver = receiver;
        this.context = context;
        this.intent = intent;
    }

    @Override
    protected Void doInBackground(Void... params) {
        AppSettings settings = ShouterDatabase.getInstance(context).getSmsSettings();
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        // Nothing is spoken when the sms setting is off or the broadcast carries no messages.
        if (!settings.isEnabled() || messages == null || messages.length == 0) {
            return null;
        }
        StringBuilder body = new StringBuilder();
        // A long SMS arrives as several parts; appending them in order rebuilds the full text.
        for (SmsMessage message : messages) {
            body.append(message.getMessageBody());
        }
        // All parts come from one sender, so the first part's address is used.
        String address = messages[0].getOriginatingAddress();
        receiver.speakMessage(context, AppUtils.getContactName(context, address),
                settings.isReadContentEnabled() ? body.toString() : null, address);
        return null;
    }
}
