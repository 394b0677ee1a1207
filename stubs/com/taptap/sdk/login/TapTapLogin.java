// Stand-in for the TapTap SDK, which no registry here serves: only what TapTapPlugin calls.
package com.taptap.sdk.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

import java.util.UUID;

/**
 * The login screen's outcome, answered on the main looper: by default the player signs in with a
 * new account, which becomes the current one; the system property taptap.login=cancel or =fail
 * makes the player cancel or the login fail.
 */
public final class TapTapLogin {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static TapTapAccount current;

    private TapTapLogin() {}

    /**
     * The activity and scopes are ignored and no sign-in page opens, unlike the TapTap SDK, which
     * shows its login screen and grants only the scopes it is asked for.
     */
    public static void loginWithScopes(Activity activity, String[] scopes, TapTapCallback<TapTapAccount> callback) {
        String outcome = System.getProperty("taptap.login", "success");
        MAIN.post(() -> {
            if (outcome.equals("cancel")) {
                callback.onCancel();
            } else if (outcome.equals("fail")) {
                callback.onFail(new TapTapException("TapTap login failed (network error)"));
            } else {
                current = new TapTapAccount(UUID.randomUUID().toString().replace("-", ""));
                callback.onSuccess(current);
            }
        });
    }

    public static TapTapAccount getCurrentTapAccount() {
        return current;
    }

    public static void logout() {
        current = null;
    }
}
