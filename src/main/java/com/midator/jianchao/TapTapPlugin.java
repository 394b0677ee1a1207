/*
 * Exposes TapTap login and compliance authorization to the web layer as a Capacitor plugin.
 * loginAndAuthorize checks consent and configuration, then on the UI thread initializes the SDK
 * once, reuses a cached account or runs an interactive login, binds the openId for event tracking
 * and starts compliance. The final state arrives later through the compliance callback registered
 * at init. At most one JS call waits in pendingAuthorizationCall and is resolved through
 * completePending, which also stores lastResult for getStatus. authorizationAttempt and
 * authorizationActive are shared by the login callbacks, logout, exitCompliance and destroy, so a
 * callback from an abandoned attempt is dropped.
 */
package com.midator.jianchao;

import android.app.Activity;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapEvent;
import com.taptap.sdk.core.TapTapEventOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.util.Map;

import org.json.JSONObject;

/**
 * JS code reaches these methods through this name, and compliance changes are pushed to it as
 * tapTapCompliance events.
 */
@CapacitorPlugin(name = "TapTap")
public class TapTapPlugin extends Plugin {
    private static final String LOG_TAG = "TapTapPlugin";

    /**
     * hasConfiguration only rejects null or empty values, so any non-empty strings here pass the
     * check and reach TapTapSdk.init.
     */
    private static final String CLIENT_ID = "YOUR_TAPTAP_CLIENT_ID";
    private static final String CLIENT_TOKEN = "YOUR_TAPTAP_CLIENT_TOKEN";

    /**
     * The JS call of the running authorization; while it is non-null, beginAuthorization answers
     * new calls with in_progress. Only completePending clears it.
     */
    private PluginCall pendingAuthorizationCall;
    private boolean initialized;
    /**
     * Incremented when an attempt starts and when one is cancelled; login callbacks capture the
     * value at start. E.g. attempt 3 starts, logout bumps the counter to 4, then a late onSuccess
     * sees 3 != 4 and returns.
     */
    private int authorizationAttempt;
    /**
     * True from beginAuthorization until a non-500 compliance result, logout, exit or destroy; a
     * 500 result arriving while it is false is ignored.
     */
    private boolean authorizationActive;
    /**
     * openId currently set as the TapTapEvent user; empty means none. bindDurationTrackingUser
     * uses it to skip repeated setUserId calls.
     */
    private String boundOpenId = "";
    /**
     * Returned as-is by getStatus; starts as pending with code 0.
     */
    private JSObject lastResult = result("pending", 0, "等待 TapTap 登录");

    @Override
    public void load() {
        PlayerSession.block();
    }

    @Override
    protected void handleOnDestroy() {
        // Ending the attempt here makes any login callback still in flight return early. The SDK
        // calls are guarded because they only make sense once init has succeeded.
        authorizationActive = false;
        authorizationAttempt += 1;
        PlayerSession.block();
        if (initialized) {
            TapTapCompliance.exit();
            TapTapEvent.clearUser();
        }
        boundOpenId = "";
        PlayerSession.openId = "";
        completePending(result("blocked", 0, "登录会话已结束，请重试"));
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(lastResult);
    }

    @PluginMethod
    public void logout(PluginCall call) {
        // Field changes run on the UI thread, the same thread beginAuthorization runs on.
        getActivity().runOnUiThread(() -> {
            authorizationActive = false;
            PlayerSession.block();
            PlayerSession.openId = "";
            authorizationAttempt += 1;
            if (initialized) {
                TapTapCompliance.exit();
                TapTapLogin.logout();
                TapTapEvent.clearUser();
            }
            boundOpenId = "";
            // One object goes to the listener event, to the waiting authorization call and to this
            // call; completePending stores it again.
            lastResult = result("blocked", 1000, "已退出账号，请重新登录");
            notifyListeners("tapTapCompliance", lastResult);
            completePending(lastResult);
            call.resolve(lastResult);
        });
    }

    @PluginMethod
    public void loginAndAuthorize(PluginCall call) {
        // Checks run in the order consent, configuration, activity, and each failure rejects the
        // call. Failures after this point resolve with an error state instead.
        if (!PrivacyConsentManager.isAccepted(getContext())) {
            Log.w(LOG_TAG, "Authorization rejected: privacy consent has not been granted.");
            call.reject("Privacy consent is required before starting TapTap.");
            return;
        }
        if (!hasConfiguration()) {
            Log.e(LOG_TAG, "Authorization rejected: TapTap client configuration is missing.");
            call.reject("TapTap configuration is missing. Set clientId and clientToken before authorization.");
            return;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            call.reject("No foreground activity is available for TapTap authorization.");
            return;
        }

        activity.runOnUiThread(() -> beginAuthorization(activity, call));
    }

    @PluginMethod
    public void exitCompliance(PluginCall call) {
        // Like logout, this runs on the UI thread and ends the attempt in flight, so a late login
        // or compliance result cannot authorize the player again.
        getActivity().runOnUiThread(() -> {
            // Without SDK init nothing is changed, and the reply carries only state
            // not_initialized, with no code or message.
            if (!initialized) {
                call.resolve(status("not_initialized"));
                return;
            }

            authorizationActive = false;
            authorizationAttempt += 1;
            TapTapCompliance.exit();
            PlayerSession.block();
            TapTapEvent.clearUser();
            boundOpenId = "";
            lastResult = result("blocked", 1000, "已退出认证，请重新登录");
            notifyListeners("tapTapCompliance", lastResult);
            completePending(lastResult);
            Log.i(LOG_TAG, "TapTap compliance session exited.");
            // Listeners and any waiting call get the blocked result, while this call resolves only
            // with state exited.
            call.resolve(status("exited"));
        });
    }

    private void beginAuthorization(Activity activity, PluginCall call) {
        // A second request resolves, not rejects, with in_progress and leaves the first call
        // waiting.
        if (pendingAuthorizationCall != null) {
            call.resolve(result("in_progress", 0, "TapTap authorization is already in progress."));
            return;
        }

        try {
            // Init failures resolve with state error and leave initialized false, so the next call
            // tries init again.
            initializeIfNeeded(activity);
        } catch (Exception exception) {
            Log.e(LOG_TAG, "TapTap initialization failed.", exception);
            call.resolve(result("error", 0, safeMessage(exception)));
            return;
        }

        pendingAuthorizationCall = call;
        authorizationActive = true;
        // The pre-increment gives this attempt its own number, which the callbacks below capture.
        int attempt = ++authorizationAttempt;
        TapTapAccount currentAccount = TapTapLogin.getCurrentTapAccount();
        // A cached account with an openId skips the login screen; an account without one falls
        // through to interactive login.
        if (currentAccount != null && !isEmpty(currentAccount.getOpenId())) {
            Log.i(LOG_TAG, "Using cached TapTap account for compliance authorization.");
            startCompliance(activity, currentAccount);
            return;
        }

        Log.i(LOG_TAG, "Starting interactive TapTap login.");
        TapTapLogin.loginWithScopes(
            activity,
            new String[]{"public_profile", "basic_info"},
            new TapTapCallback<TapTapAccount>() {
                @Override
                public void onSuccess(TapTapAccount account) {
                    // Drops results from an attempt that was ended by logout, exit, destroy or a
                    // newer attempt.
                    if (!authorizationActive || attempt != authorizationAttempt) {
                        return;
                    }
                    Log.i(LOG_TAG, "TapTap login succeeded; starting compliance authorization.");
                    startCompliance(activity, account);
                }

                @Override
                public void onFail(TapTapException exception) {
                    if (!authorizationActive || attempt != authorizationAttempt) {
                        return;
                    }
                    Log.e(LOG_TAG, "TapTap login failed: " + safeMessage(exception));
                    // The waiting call gets the SDK message, or the fallback text when that
                    // message is empty.
                    completePending(result("error", 0, safeMessage(exception)));
                }

                @Override
                public void onCancel() {
                    if (!authorizationActive || attempt != authorizationAttempt) {
                        return;
                    }
                    Log.i(LOG_TAG, "TapTap login was cancelled by the player.");
                    completePending(result("cancelled", 0, "TapTap login was cancelled."));
                }
            }
        );
    }

    private void initializeIfNeeded(Activity activity) {
        if (initialized) {
            return;
        }

        TapTapSdkOptions options = new TapTapSdkOptions(CLIENT_ID, CLIENT_TOKEN, 0);
        options.setEnableLog(false);
        options.setScreenOrientation(1);

        TapTapComplianceOptions complianceOptions = new TapTapComplianceOptions(true, false);

        TapTapEventOptions eventOptions = TapTapEventOptions.builder()
            .channel("taptap")
            .enableTapTapEvent(true)
            .build();

        // Init uses the application context. The compliance callback is registered once here, so
        // every later compliance result, for any attempt, goes through handleComplianceResult.
        TapTapSdk.init(activity.getApplicationContext(), options, complianceOptions, eventOptions);
        TapTapCompliance.registerComplianceCallback(new TapTapComplianceCallback() {
            @Override
            public void onComplianceResult(int code, Map<String, ?> extra) {
                handleComplianceResult(code);
            }
        });
        // Set only after both init and callback registration return, so a throw above leaves it
        // false.
        initialized = true;
        Log.i(LOG_TAG, "TapTap SDK initialization succeeded.");
    }

    private void startCompliance(Activity activity, TapTapAccount account) {
        // A null account or empty openId resolves the waiting call with an error and never starts
        // compliance.
        String openId = account == null ? null : account.getOpenId();
        if (isEmpty(openId)) {
            Log.e(LOG_TAG, "TapTap login completed without an openId.");
            completePending(result("error", 0, "TapTap login did not return an openId."));
            return;
        }

        // Binds the tracking user, records the openId and calls PlayerSession.block before
        // compliance starts. The outcome is not returned here but reported later through
        // handleComplianceResult.
        bindDurationTrackingUser(openId);
        PlayerSession.openId = openId;
        PlayerSession.block();
        Log.i(LOG_TAG, "Starting TapTap compliance authorization.");
        TapTapCompliance.startup(activity, openId);
    }

    private void handleComplianceResult(int status) {
        // 1095: warning shown by the SDK, not a final result.
        if (status == 1095) {
            Log.i(LOG_TAG, "Compliance warning displayed.");
            return;
        }

        // 500: authorized. Ignored while no authorization is running.
        if (status == 500 && !authorizationActive) {
            return;
        }

        // Any final non-500 code ends the attempt, so a later 500 is ignored until a new
        // authorization starts.
        if (status != 500) {
            authorizationActive = false;
        }

        String state = status == 500
            ? "authorized"
            : "blocked";
        // Only 500 counts as authorized. E.g. 9002 gives state blocked, authorized false and the
        // matching text from complianceMessage.
        PlayerSession.authorized = status == 500;
        lastResult = result(state, status, complianceMessage(status));
        // 1000: exit, 1001: account switch, 9001: session released.
        if (status == 1000
            || status == 1001
            || status == 9001) {
            // Only these three codes drop the tracking user and the stored openId; 1001 also calls
            // TapTapLogin.logout.
            TapTapEvent.clearUser();
            boundOpenId = "";
            PlayerSession.openId = "";
            if (status == 1001) {
                TapTapLogin.logout();
            }
            Log.i(LOG_TAG, "Cleared the TapTap duration-tracking user after exit or account switch.");
        }
        if (status == 500) {
            Log.i(LOG_TAG, "TapTap compliance authorization succeeded.");
        } else {
            Log.w(LOG_TAG, "TapTap compliance result: code=" + status + ", state=" + state + ".");
        }
        notifyListeners("tapTapCompliance", lastResult);
        // Resolves the waiting call if there is one; with none, lastResult is still updated for
        // getStatus.
        completePending(lastResult);
    }

    private void bindDurationTrackingUser(String openId) {
        // An openId that is already bound skips the SDK call. boundOpenId is set only after
        // setUserId returns, so a failed bind is tried again on the next login.
        if (openId.equals(boundOpenId)) {
            return;
        }
        try {
            TapTapEvent.setUserId(openId, new JSONObject());
            boundOpenId = openId;
            Log.i(LOG_TAG, "Bound the authenticated TapTap account for game-duration tracking.");
        } catch (RuntimeException exception) {
            Log.e(LOG_TAG, "Failed to bind the TapTap account for game-duration tracking.", exception);
        }
    }

    private void completePending(JSObject value) {
        // Stores the value even when no call waits. It clears the field before resolving, so the
        // slot is free for the next attempt.
        lastResult = value;
        PluginCall call = pendingAuthorizationCall;
        pendingAuthorizationCall = null;
        if (call != null) {
            call.resolve(value);
        }
    }

    private boolean hasConfiguration() {
        return !isEmpty(CLIENT_ID) && !isEmpty(CLIENT_TOKEN);
    }

    private JSObject status(String state) {
        JSObject value = new JSObject();
        value.put("state", state);
        return value;
    }

    /**
     * Builds on status, so every result has state, code and message keys; callers pass 0 when
     * there is no compliance code.
     */
    private JSObject result(String state, int code, String message) {
        JSObject value = status(state);
        value.put("code", code);
        value.put("message", message);
        return value;
    }

    private String complianceMessage(int status) {
        switch (status) {
            case 500:
                return "认证通过，欢迎归舰";
            case 1030:
                return "当前时段无法游玩，请在允许的时间再来";
            case 1050:
                return "今日允许的游戏时长已用完";
            case 1100:
                return "当前账号未达到游戏年龄要求";
            case 1000:
                return "已退出认证，请重新登录";
            case 1001:
                return "请重新选择 TapTap 账号";
            case 9002:
                return "实名认证未完成，请点击重试";
            case 1200:
                return "TapTap 配置或网络异常，请检查后重试";
            default:
                // Codes not listed here, such as 9001, get this generic prompt.
                return "认证未完成，请重新登录";
        }
    }

    private boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private String safeMessage(Object value) {
        // Uses String.valueOf of the object; null or an empty string becomes the fixed fallback
        // text.
        String message = value == null ? null : String.valueOf(value);
        return isEmpty(message) ? "Unknown TapTap error." : message;
    }
}
