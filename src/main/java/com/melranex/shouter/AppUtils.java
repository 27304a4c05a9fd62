/*
 * Small static helpers that other parts of the app share. They queue work on the one background
 * thread, tell whether the app has notification listener access, tell whether the phone is in a
 * call, and look up a contact's display name for a number.
 */
package com.melranex.shouter;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationManagerCompat;

public class AppUtils {

    public static void runInBackground(Runnable runnable) {
        BackgroundExecutor.execute(runnable);
    }

    public static boolean hasNotificationAccess(Context context) {
        // True only when this app's own package is among the packages the system lists as enabled
        // notification listeners.
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    // A calling app's call is not announced while the phone is already in a call.
    public static boolean canAnnounceAppCalls(Context context) {
        // Both modes count as a call: MODE_IN_CALL covers a telephony call and
        // MODE_IN_COMMUNICATION covers an audio or video chat.
        int mode = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getMode();
        return mode != AudioManager.MODE_IN_CALL && mode != AudioManager.MODE_IN_COMMUNICATION;
    }

    public static String getContactName(Context context, String number) {
        if (number == null || number.isEmpty()) return null;
        // Uri.encode escapes characters such as '+' or spaces, so the whole number stays one path
        // segment of the lookup URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cur = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            // Gives the first match's name, or null when there is no match or the cursor is null;
            // the try block closes the cursor either way.
            return cur != null && cur.moveToFirst() ? cur.getString(0) : null;
        }
    }
}
