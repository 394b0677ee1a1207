// Stand-in for the TapTap SDK, which no registry here serves: only what TapTapPlugin calls.
package com.taptap.sdk.compliance.option;

public class TapTapComplianceOptions {
    final boolean showSwitchAccount;
    final boolean useAgeRange;

    public TapTapComplianceOptions(boolean showSwitchAccount, boolean useAgeRange) {
        this.showSwitchAccount = showSwitchAccount;
        this.useAgeRange = useAgeRange;
    }
}
