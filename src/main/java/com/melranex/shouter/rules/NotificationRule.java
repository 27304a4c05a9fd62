/*
 * Rules, parsed from JSON, that match notifications by package, category and channel, and name the
 * notification extras that hold the sender and the text.
 */
package com.melranex.shouter.rules;

import android.app.Notification;

import org.json.JSONObject;

// Which notifications of a type a rule matches (null matches any), and the extras that hold its parts.
public class NotificationRule {
    public final String packageName;
    public final String category;
    public final String channelId;
    public final boolean ongoing;
    public final String addressKey;
    public final String contentKey;

    /**
     * A key missing from the JSON gives null for the string fields and false for ongoing.
     */
    NotificationRule(JSONObject json) {
        packageName = json.optString("packageName", null);
        category = json.optString("category", null);
        channelId = json.optString("channelId", null);
        ongoing = json.optBoolean("ongoing", false);
        addressKey = json.optString("addressKey", null);
        contentKey = json.optString("contentKey", null);
    }

    /**
     * Returns the extra's text as a String. It gives null when key is null, the notification has
     * no extras, or the extra is not there.
     */
    public String extract(String key, Notification notification, RuleStore store) {
        CharSequence value = key == null || notification.extras == null ? null : notification.extras.getCharSequence(key);
        return value == null ? null : value.toString();
    }
}
