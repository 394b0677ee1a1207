// Stand-in for the Taku ad SDK, which no registry here serves: only what TakuAdsPlugin and AdPrivacySettings call.
package com.anythink.core.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Starts without a network; the system property taku.init=fail makes init report a failure. */
public final class ATSDK {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Set<String> denied = new HashSet<>();
    private static boolean started;

    private ATSDK() {}

    /**
     * Does nothing here, whereas the Taku SDK switches its debug logging on with it.
     */
    public static void setNetworkLogDebug(boolean debug) {}

    /** Device fields the SDK and its networks must not collect. */
    public static void deniedUploadDeviceInfo(String... deviceInfo) {
        denied.addAll(Arrays.asList(deviceInfo));
    }

    public static void init(Context context, String appId, String appKey, ATNetworkConfig config, ATSDKInitListener listener) {
        boolean fail = "fail".equals(System.getProperty("taku.init"));
        MAIN.post(() -> {
            if (fail) listener.onFail("init failed (taku.init=fail)");
            else listener.onSuccess();
        });
    }

    public static void start() {
        started = true;
    }
}
