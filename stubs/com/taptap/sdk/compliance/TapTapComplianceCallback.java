// Stand-in for the TapTap SDK, which no registry here serves: only what TapTapPlugin calls.
package com.taptap.sdk.compliance;

import java.util.Map;

public interface TapTapComplianceCallback {
    void onComplianceResult(int code, Map<String, ?> extra);
}
