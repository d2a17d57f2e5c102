// Stand-in for the TapTap SDK (sign-in and anti-addiction compliance, served by no registry): only what MainActivity
// calls, and endNextLogin for tests and tries. No TapTap account is reached: a login makes a new local account.
package com.taptap.sdk.login;

import android.app.Activity;

import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

import java.util.UUID;

public final class TapTapLogin {
    private static TapTapAccount currentAccount;
    private static Boolean nextLoginCancelled; // null: the next login goes through

    private TapTapLogin() {}

    public static void loginWithScopes(Activity activity, String[] scopes, TapTapCallback<TapTapAccount> callback) {
        Boolean cancelled = nextLoginCancelled;
        nextLoginCancelled = null;
        if (Boolean.TRUE.equals(cancelled)) {
            callback.onCancel();
        } else if (cancelled != null) {
            callback.onFail(new TapTapException("login failed"));
        } else if (!TapTapSdk.isInitialized(activity)) {
            callback.onFail(new TapTapException("TapTap SDK is not initialised"));
        } else {
            currentAccount = new TapTapAccount(UUID.randomUUID().toString(), UUID.randomUUID().toString());
            callback.onSuccess(currentAccount);
        }
    }

    public static TapTapAccount getCurrentTapAccount() {
        return currentAccount;
    }

    public static void logout() {
        currentAccount = null;
    }

    /** For tests and tries: the next login ends in cancel (true) or fail (false). */
    public static void endNextLogin(boolean cancelled) {
        nextLoginCancelled = cancelled;
    }
}
