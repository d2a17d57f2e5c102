// Stand-in for the TapTap SDK (sign-in and anti-addiction compliance, served by no registry): only what MainActivity
// calls, and answerNextStartup for tests and tries. No real-name check is made: startup answers 500 (may play).
package com.taptap.sdk.compliance;

import android.app.Activity;

import java.util.Collections;

public final class TapTapCompliance {
    private static final int MAY_PLAY = 500; // verified

    private static TapTapComplianceCallback callback;
    private static Integer nextAnswer;

    private TapTapCompliance() {}

    public static void registerComplianceCallback(TapTapComplianceCallback complianceCallback) {
        callback = complianceCallback;
    }

    public static void startup(Activity activity, String unionId) {
        int answer = nextAnswer != null ? nextAnswer : MAY_PLAY;
        nextAnswer = null;
        if (callback != null) {
            callback.onComplianceResult(answer, Collections.singletonMap("unionId", unionId));
        }
    }

    /** For tests and tries: the next startup answers this code, once. */
    public static void answerNextStartup(int code) {
        nextAnswer = code;
    }
}
