// Stand-in for the TapTap SDK, which no registry here serves: only what TapTapPlugin calls.
package com.taptap.sdk.compliance;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

/**
 * Real-name and anti-addiction check. startup answers the registered callback on the main looper
 * with the code that the system property taptap.compliance names (500, authorized, by default).
 * A result still on its way when exit() or another startup ends its session is dropped.
 */
public final class TapTapCompliance {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static TapTapComplianceCallback callback;
    private static int session;

    private TapTapCompliance() {}

    public static void registerComplianceCallback(TapTapComplianceCallback complianceCallback) {
        callback = complianceCallback;
    }

    /**
     * The activity is ignored and no dialog appears, whereas the TapTap SDK shows its real-name
     * and play-time screens over it.
     */
    public static void startup(Activity activity, String openId) {
        int current = ++session;
        int code = Integer.parseInt(System.getProperty("taptap.compliance", "500"));
        MAIN.post(() -> {
            if (current == session && callback != null) callback.onComplianceResult(code, Collections.emptyMap());
        });
    }

    public static void exit() {
        session++;
    }
}
