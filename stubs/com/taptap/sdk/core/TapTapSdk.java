// Stand-in for the TapTap SDK (sign-in and anti-addiction compliance, served by no registry): only what MainActivity calls.
package com.taptap.sdk.core;

import android.content.Context;

import com.taptap.sdk.compliance.option.TapTapComplianceOptions;

public final class TapTapSdk {
    // The application the SDK was initialised for; a new application (process) starts uninitialised.
    private static Context initializedApp;

    private TapTapSdk() {}

    public static void init(Context context, TapTapSdkOptions sdkOptions, TapTapComplianceOptions complianceOptions) {
        initializedApp = context.getApplicationContext();
    }

    public static boolean isInitialized(Context context) {
        return initializedApp != null && initializedApp == context.getApplicationContext();
    }
}
