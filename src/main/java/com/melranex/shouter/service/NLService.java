/*
 * Listens to posted notifications and, on a background thread, picks at most one announcement,
 * tried in order. First comes an SMS from the default SMS app matched against the "message" rule
 * store. Next is a call matched against the "call" rule store and passed to PhoneStatReceiver as
 * ringing. Last comes a per-app entry in the shouts table. Speech jobs are handed to TtsService.
 * Every notification is also checked for the system USB notification, which triggers a
 * power-connected action when the battery feature flag is on, and the application state is
 * refreshed afterwards.
 */
package com.melranex.shouter.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.melranex.shouter.AppUtils;
import com.melranex.shouter.ShouterApplication;
import com.melranex.shouter.util.Callback;
import com.melranex.shouter.rules.NotificationRule;
import com.melranex.shouter.rules.RuleStore;
import com.melranex.shouter.database.AppSettings;
import com.melranex.shouter.database.Contracts;
import com.melranex.shouter.database.FeatureFlags;
import com.melranex.shouter.database.ShouterDatabase;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NLService extends NotificationListenerService {

    /**
     * Evaluated once, when the class loads.
     */
    private static final boolean isKitKatOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Prefers the ticker text when it is longer than two characters after trimming. A null ticker
     * throws, is caught, and falls through to the next step. On KitKat and later the fallback is
     * title plus newline plus text, with summary text and then an empty string as further
     * fallbacks. The result is null when neither step yields anything, such as on an older device
     * with no usable ticker.
     */
    @SuppressLint("NewApi")
    private String getNotificationText(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();

        String noti = null;

        try {
            String ticker = notification.tickerText.toString().trim();
            // Ticker texts of two characters or less are ignored
            if (ticker.length() > 2) {
                noti = ticker;
            }
        } catch (Exception e) {
            // pass
        }

        try {
            if (noti == null) {
                if (isKitKatOrLater) {
                    // Fall back to the title and text extras
                    final Bundle bundle = notification.extras;

                    if (bundle != null) {
                        String title = bundle.getCharSequence(Notification.EXTRA_TITLE, "").toString();
                        // For example, title "Ann" with no EXTRA_TEXT and summary "2 new" gives
                        // "Ann\n2 new". An empty title still leaves a leading newline.
                        noti = title + "\n" + bundle.getCharSequence(Notification.EXTRA_TEXT, bundle.getCharSequence(Notification.EXTRA_SUMMARY_TEXT, "")).toString();
                    }
                }
            }
        } catch (Exception e) {
        }

        return noti;
    }

    private void speakSms(Context context, String address, String msg) {
        // An SMS job is keyed by the address, or by an empty string when it is null. Content is
        // null when reading message content is turned off.
        Bundle job = SpeechEngine.createJob("sms", address == null ? "" : address);
        job.putString("content", msg);
        job.putString("address", address);

        TtsService.start(context, job);
    }

    private void onPowerConnected(Void v) {
        notifyBatteryAction("melranex.intent.action.POWER_CONNECTED");
    }

    /**
     * Calls back only for notifications posted by the "android" package on the "USB" channel, and
     * does nothing while the battery feature flag is off.
     */
    private void dispatchUsbNotification(final StatusBarNotification sbn, Callback<Void> callback) {
        if (!FeatureFlags.batteryCheckEnabled) return;

        String packageName = sbn.getPackageName();
        if ("android".equals(packageName) && "USB".equals(sbn.getNotification().getChannelId())) {
            callback.onResult(null);
        }
    }

    private void notifyBatteryAction(final String action) {
        if (!FeatureFlags.batteryCheckEnabled) return;

        BatteryCheckService.startAction(this, action);
    }

    private boolean matchesCategory(final NotificationRule rule, final Notification notification) {
        // A null rule category matches anything. Otherwise the category must equal the rule value
        // or fully match it as a regex: a rule of "msg|call" matches category "call".
        return rule.category == null || (notification.category != null && (notification.category.equals(rule.category) || notification.category.matches(rule.category)));
    }

    private boolean matchesChannel(final NotificationRule rule, final Notification notification) {
        // Notification channels only exist from Android O, so on older versions the channel test
        // always passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        return rule.channelId == null || (notification.getChannelId() != null && (notification.getChannelId().equals(rule.channelId) || notification.getChannelId().matches(rule.channelId)));
    }

    private boolean matchesRule(final NotificationRule rule, final Notification notification, boolean isOngoing) {
        // The ongoing state must match exactly, so a rule for non-ongoing notifications never
        // matches an ongoing one.
        return matchesCategory(rule, notification) && matchesChannel(rule, notification) && (rule.ongoing == isOngoing);
    }

    /**
     * Returns a pair: whether the package has a shouts row, and whether its content may be read.
     * Both are false when notification announcing is off, the package is excluded, or the
     * notification's extras carry the "shtrdnrdflg" flag. With no row the result is {false, true}.
     */
    @SuppressLint("NewApi")
    private boolean[] checkAppRule(final String packageName, final Notification notification) {
        final boolean shouldCheckAppRule = ShouterDatabase.getInstance(this).getNotificationSettings().isEnabled() && !"com.melranex.places".equals(packageName);

        final boolean shouldAvoidSilentNotification =
                shouldCheckAppRule && isKitKatOrLater && notification.extras != null &&
                        notification.extras.getBoolean("shtrdnrdflg");

        if (!shouldCheckAppRule || shouldAvoidSilentNotification) {
            return new boolean[]
                    {
                            false, false
                    };
        }

        final Cursor cur = getContentResolver().query(Contracts.ShoutsTable.URI, new String[]
                {
                        "shout"
                }, "package = ?", new String[]
                {
                        packageName
                }, null);

        int usable = 0;

        boolean isNotiReadAllowed = true;

        if (cur != null && cur.moveToFirst()) {
            // The count covers every matching row, but only the first row's shout value decides
            // whether the content is read.
            usable = cur.getCount();
            isNotiReadAllowed = cur.getInt(0) == 1;
            cur.close();
        } else if (cur != null) {
            cur.close();
        }

        return new boolean[]
                {
                        usable > 0, isNotiReadAllowed
                };
    }

    @Override
    public void onNotificationPosted(final StatusBarNotification sbn) {
        // Returns before scheduling background work when there is nothing to read.
        if (sbn == null || sbn.getNotification() == null) {
            return;
        }

        AppUtils.runInBackground(() -> {

            try {
                String packageName = sbn.getPackageName();
                boolean shouldCheckAppRule = true;

                final Notification notification = sbn.getNotification();

                if (packageName.equals(AppSettings.getDefaultSmsPackage(NLService.this))) {
                    AppSettings settings = ShouterDatabase.getInstance(NLService.this).getSmsSettings();

                    if (settings.isEnabled()) {
                        RuleStore ruleStore = RuleStore.load(NLService.this, "message");

                        NotificationRule rule = ruleStore.findRule(packageName);
                        if (rule != null && matchesRule(rule, notification, sbn.isOngoing())) {
                            String address = rule.extract(rule.addressKey, notification, ruleStore);
                            String msg = settings.isReadContentEnabled() ? rule.extract(rule.contentKey, notification, ruleStore) : null;
                            speakSms(NLService.this, address, msg);
                            // Clearing the flag makes the call and app-rule paths skip a
                            // notification already announced as an SMS.
                            shouldCheckAppRule = false;
                        }
                    }
                }

                if (shouldCheckAppRule && AppUtils.canAnnounceAppCalls(NLService.this) && ShouterDatabase.getInstance(NLService.this).getCallSettings().isEnabled()) {
                    RuleStore ruleStore = RuleStore.load(NLService.this, "call");
                    NotificationRule rule = ruleStore.findRule(packageName);

                    // A rule that names a package also has to equal the posting package, on top of
                    // the category, channel and ongoing checks.
                    if (rule != null && (rule.packageName == null || rule.packageName.equals(sbn.getPackageName())) && matchesRule(rule, notification, sbn.isOngoing())) {
                        String address = rule.extract(rule.addressKey, notification, ruleStore);
                        PhoneStatReceiver.handleCallState(NLService.this, TelephonyManager.EXTRA_STATE_RINGING, address, true);

                        shouldCheckAppRule = false;
                    }
                }

                if (shouldCheckAppRule) {
                    boolean[] permitList = checkAppRule(packageName, notification);
                    // Ongoing notifications are never announced through app rules. The job's
                    // address is the package name, and its content is null unless the row's shout
                    // value is 1.
                    if (permitList[0] && !sbn.isOngoing()) {
                        Bundle job = SpeechEngine.createJob("notification", null);
                        String msg = permitList[1] ? getNotificationText(sbn) : null;
                        job.putString("content", msg);
                        job.putString("address", packageName);

                        TtsService.start(NLService.this, job);
                    }
                }

                // Runs for every notification, whether or not anything was announced.
                dispatchUsbNotification(sbn, this::onPowerConnected);

                ShouterApplication.get(this).refreshState(false);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }
}
