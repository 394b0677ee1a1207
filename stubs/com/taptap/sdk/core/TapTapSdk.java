// Stand-in for the TapTap SDK, which no registry here serves: only what TapTapPlugin calls.
package com.taptap.sdk.core;

import android.content.Context;

import com.taptap.sdk.compliance.option.TapTapComplianceOptions;

public final class TapTapSdk {
    private static TapTapSdkOptions options;

    private TapTapSdk() {}

    /** Keeps the options; the stand-in needs no network to start. */
    public static void init(Context context, TapTapSdkOptions sdkOptions, TapTapComplianceOptions complianceOptions,
                            TapTapEventOptions eventOptions) {
        // The compliance and event options are dropped here, while the TapTap SDK sets up those
        // modules from them.
        options = sdkOptions;
    }
}
