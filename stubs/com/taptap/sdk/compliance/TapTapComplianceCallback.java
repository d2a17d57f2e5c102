// Stand-in for the TapTap SDK (sign-in and anti-addiction compliance, served by no registry): only what MainActivity calls.
package com.taptap.sdk.compliance;

import java.util.Map;

public interface TapTapComplianceCallback {
    void onComplianceResult(int code, Map<String, ?> extra);
}
