/*
 * Loads the rules for one notification type from a raw JSON resource, whose top-level object maps
 * each type name to an array of rule objects. It then picks the rule that fits a package.
 */
package com.melranex.shouter.rules;

import android.content.Context;

import com.melranex.proshouter.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class RuleStore {
    private final List<NotificationRule> rules = new ArrayList<>();

    public static RuleStore load(Context context, String type) throws IOException, JSONException {
        try (InputStream in = context.getResources().openRawResource(R.raw.rules)) {
            // The \A delimiter makes the scanner return the whole stream as one token; an empty
            // resource makes next() throw NoSuchElementException.
            String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            // getJSONArray throws JSONException when the type is missing or is not an array, so
            // load fails instead of returning an empty store.
            JSONArray array = new JSONObject(json).getJSONArray(type);
            RuleStore store = new RuleStore();
            for (int i = 0; i < array.length(); i++) {
                store.rules.add(new NotificationRule(array.getJSONObject(i)));
            }
            return store;
        }
    }

    // The package's own rule, else the rule that names no package.
    public NotificationRule findRule(String packageName) {
        // Rules with no package are kept as a fallback while scanning; if several exist, the last
        // one wins.
        NotificationRule any = null;
        for (NotificationRule rule : rules) {
            if (rule.packageName == null) {
                any = rule;
            } else if (rule.packageName.equals(packageName)) {
                // A package match returns at once, wherever it sits in the list. With rules
                // [catch-all, com.a], "com.a" gets its own rule, "com.b" gets the catch-all, and
                // with no catch-all "com.b" gets null.
                return rule;
            }
        }
        return any;
    }
}
