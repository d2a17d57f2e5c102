// Stand-in for the TapTap SDK (sign-in and anti-addiction compliance, served by no registry): only what MainActivity calls.
package com.taptap.sdk.compliance.option;

public class TapTapComplianceOptions {
    private final boolean showSwitchAccount;
    private final boolean useAgeRange;

    public TapTapComplianceOptions(boolean showSwitchAccount, boolean useAgeRange) {
        this.showSwitchAccount = showSwitchAccount;
        this.useAgeRange = useAgeRange;
    }
}
