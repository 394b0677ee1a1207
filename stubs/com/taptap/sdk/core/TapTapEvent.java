// Stand-in for the TapTap SDK, which no registry here serves: only what TapTapPlugin calls.
package com.taptap.sdk.core;

import org.json.JSONObject;

/** Keeps the user whose play time the SDK would report. */
public final class TapTapEvent {
    private static String userId = "";
    private static JSONObject properties = new JSONObject();

    private TapTapEvent() {}

    public static void setUserId(String openId, JSONObject userProperties) {
        userId = openId;
        properties = userProperties;
    }

    public static void clearUser() {
        userId = "";
        properties = new JSONObject();
    }
}
