// Stand-in for the crash-reporting kit (not served by any reachable registry): keeps the keys that
// the app attaches to crash reports in memory, and sends nothing anywhere.
package com.crashlytics.android;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {
    private static final Map<String, Object> KEYS = new HashMap<>();

    public static void setUserIdentifier(String identifier) { KEYS.put("user_identifier", identifier); }

    public static void setUserEmail(String email) { KEYS.put("user_email", email); }

    public static void setString(String key, String value) { KEYS.put(key, value); }

    public static void setFloat(String key, float value) { KEYS.put(key, value); }

    public static void setInt(String key, int value) { KEYS.put(key, value); }

    public static void setBool(String key, boolean value) { KEYS.put(key, value); }
}
