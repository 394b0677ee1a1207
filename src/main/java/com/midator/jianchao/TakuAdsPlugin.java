/*
 * Bridges a rewarded-video ad SDK to a Capacitor web layer, granting at most one reward per shown
 * ad against a daily quota that persists on the device. `load` builds the quota ledger on device
 * storage. `initialize` starts the SDK once, and `preloadRewarded` then turns on auto-loading.
 * `showRewarded` opens a single active `Request` that ends in exactly one resolved outcome, either
 * through `reward` or through `finish`. Every plugin call and SDK callback is reposted to the main
 * looper, so the shared flags and `active` are only read or changed on that one thread. After each
 * state change, a `takuRewardedState` event is published.
 */
package com.midator.jianchao;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATNetworkConfig;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.ATSDKInitListener;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAutoAd;
import com.anythink.rewardvideo.api.ATRewardVideoAutoEventListener;
import com.anythink.rewardvideo.api.ATRewardVideoAutoLoadListener;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

@CapacitorPlugin(name = "TakuAds")
public class TakuAdsPlugin extends Plugin {
    private static final String TAG = "TakuAdsPlugin";
    private static final String APP_ID = "YOUR_TAKU_APP_ID";
    private static final String APP_KEY = "YOUR_TAKU_APP_KEY";
    private static final String REWARDED_PLACEMENT_ID = "YOUR_TAKU_REWARDED_PLACEMENT_ID";
    /**
     * All state changes run through this main-looper handler, so the fields below need no locking.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Stays null until `load` runs, and `state` reports zero quota while it is null.
     */
    private RewardLedger ledger;
    /**
     * At most one ad request is in flight; while it is set, new shows get "busy" and `ready` is
     * false.
     */
    private Request active;
    private boolean initialized;
    /**
     * Stops a second `initialize` call while the SDK's asynchronous init is still pending.
     */
    private boolean initializing;
    /**
     * Once set, `preload` does nothing, so no reload is started or published after teardown.
     */
    private boolean destroyed;
    /**
     * Latches after the first auto-load setup, so the SDK's `init` for the placement runs only
     * once.
     */
    private boolean autoLoad;

    @Override public void load() {
        // The ledger is fed a synchronous `commit`, so its writes report success or failure
        // immediately. It is also given today's ISO-8601 local date string, which lets the quota
        // roll over daily.
        SharedPreferences prefs = getContext().getSharedPreferences("jianchao_reward_quota", Context.MODE_PRIVATE);
        ledger = new RewardLedger(new RewardLedger.Store() {
            public String read(String key) { return prefs.getString(key, null); }
            public boolean write(String key, String value) { return prefs.edit().putString(key, value).commit(); }
        }, () -> LocalDate.now().toString());
    }

    @PluginMethod public void initialize(final PluginCall call) {
        main.post(() -> {
            // Consent is checked before any SDK call, so the SDK is never touched before the user
            // agrees.
            if (!PrivacyConsentManager.isAccepted(getContext())) { call.reject("请先同意隐私政策"); return; }
            if (APP_ID.isEmpty() || APP_KEY.isEmpty() || REWARDED_PLACEMENT_ID.isEmpty()) {
                call.reject("广告配置不完整"); return;
            }
            // Repeat calls after a successful init resolve with the current state and do not
            // re-run the SDK's `init`.
            if (initialized) { call.resolve(state()); return; }
            if (initializing) { call.reject("广告初始化中"); return; }
            initializing = true;
            Log.i(TAG, "Starting Taku initialization after native consent");
            // If `init` throws synchronously, `initializing` is cleared so a later call can retry.
            try {
                AdPrivacySettings.apply();
                ATSDK.setNetworkLogDebug(false);
                ATSDK.init(getContext().getApplicationContext(), APP_ID, APP_KEY, new ATNetworkConfig(),
                        new ATSDKInitListener() {
                            // SDK callbacks may arrive on another thread, so they repost to main
                            // before touching the flags or the call.
                            @Override public void onSuccess() { main.post(() -> {
                                ATSDK.start();
                                initialized = true; initializing = false;
                                Log.i(TAG, "Taku initialized");
                                call.resolve(state());
                            }); }
                            @Override public void onFail(String message) { main.post(() -> {
                                initializing = false;
                                Log.e(TAG, "Taku initialization failed: " + message);
                                call.reject("广告初始化失败");
                            }); }
                        });
            } catch (RuntimeException error) {
                initializing = false;
                Log.e(TAG, "Taku init failed", error);
                call.reject("广告初始化失败");
            }
        });
    }

    @PluginMethod public void preloadRewarded(PluginCall call) {
        main.post(() -> {
            if (!initialized) { call.reject("广告未初始化"); return; }
            preload(); call.resolve(state());
        });
    }

    private void preload() {
        // This is a no-op before init or after destroy. It is also reached from `finish`, so
        // ending a request during teardown does not restart loading.
        if (!initialized || destroyed) return;
        if (!autoLoad) {
            Map<String, Object> localExtra = new HashMap<>();
            // 2 = landscape
            localExtra.put("ad_orientation", 2);
            ATRewardVideoAutoAd.setLocalExtra(REWARDED_PLACEMENT_ID, localExtra);
            Log.i(TAG, "Starting rewarded auto-load with landscape orientation");
            ATRewardVideoAutoAd.init(getActivity(), new String[]{REWARDED_PLACEMENT_ID},
                    new ATRewardVideoAutoLoadListener() {
                        @Override public void onRewardVideoAutoLoaded(String placementId) { main.post(() -> { Log.i(TAG, "Rewarded loaded"); publish(); }); }
                        @Override public void onRewardVideoAutoLoadFail(String placementId, AdError error) { main.post(() -> {
                            Log.e(TAG, "Rewarded load failed: " + describe(error));
                            publish();
                        }); }
                    });
            autoLoad = true;
        }
        // The state is published on every call, including calls after auto-load is already
        // running, so listeners see the current readiness.
        publish();
    }

    @PluginMethod public void getStatus(PluginCall call) { main.post(() -> call.resolve(state())); }

    @PluginMethod public void isRewardedReady(PluginCall call) { getStatus(call); }

    /**
     * The checks run in a fixed order: authorization and consent, then busy, then quota, then ad
     * readiness, and only then the request id. An exhausted quota therefore wins over "not-ready",
     * and a missing id is rejected only when an ad could actually be shown.
     */
    @PluginMethod public void showRewarded(PluginCall call) {
        main.post(() -> {
            String id = call.getString("requestId", "");
            String placement = call.getString("placement", "");
            if (!PlayerSession.authorized || !PrivacyConsentManager.isAccepted(getContext())) {
                call.resolve(outcome("unauthorized", false)); return;
            }
            if (active != null) { call.resolve(outcome("busy", false)); return; }
            try {
                // The quota is checked per placement. A storage failure rejects the call instead
                // of showing an ad that could not be recorded.
                if (ledger.remaining(PlayerSession.openId, placement) == 0) {
                    call.resolve(outcome("daily-resource-supply".equals(placement)
                            ? "resource_supply_exhausted" : "quota_exhausted", false));
                    return;
                }
            } catch (RuntimeException error) { call.reject("广告次数保存失败"); return; }
            if (!initialized || !autoLoad || !ATRewardVideoAutoAd.isAdReady(REWARDED_PLACEMENT_ID)) {
                // A not-ready result also triggers `preload`, so a later attempt may find an ad
                // loaded.
                call.resolve(outcome("not-ready", false)); preload(); return;
            }
            if (id.isEmpty()) { call.reject("广告请求缺少标识"); return; }
            final Request request = new Request(id, placement, call);
            // `active` is set and published before `show`, so the web layer sees busy=true while
            // the ad is on screen.
            active = request;
            publish();
            Log.i(TAG, "Showing rewarded request=" + id);
            try {
                ATRewardVideoAutoAd.show(getActivity(), REWARDED_PLACEMENT_ID, new ATRewardVideoAutoEventListener() {
                    @Override public void onRewardedVideoAdPlayStart(ATAdInfo info) {
                        main.post(() -> Log.i(TAG, "Rewarded started " + network(info)));
                    }
                    @Override public void onRewardedVideoAdPlayEnd(ATAdInfo info) {
                        main.post(() -> Log.i(TAG, "Rewarded finished " + network(info)));
                    }
                    // Only logs, so it does not affect how the request ends.
                    @Override public void onRewardedVideoAdPlayClicked(ATAdInfo info) { Log.i(TAG, "Rewarded clicked " + network(info)); }
                    @Override public void onRewardedVideoAdPlayFailed(AdError error, ATAdInfo info) { main.post(() -> {
                        Log.e(TAG, "Rewarded show failed " + describe(error) + " " + network(info));
                        finish(request, "failed");
                    }); }
                    @Override public void onRewardedVideoAdClosed(ATAdInfo info) {
                        main.post(() -> { Log.i(TAG, "Rewarded closed " + network(info)); finish(request, "closed"); });
                    }
                    // The reward is settled separately from close. `reward` resolves the call, and
                    // the later `closed` event then only clears `active`.
                    @Override public void onReward(ATAdInfo info) { main.post(() -> reward(request, info)); }
                });
                request.timeout = () -> finish(request, "timeout");
                // This is a safety net: if neither the close nor the fail callback arrives within
                // 180000 ms (3 minutes), the request ends as "timeout".
                main.postDelayed(request.timeout, 180000L);
            } catch (RuntimeException error) { Log.e(TAG, "Rewarded show exception", error); finish(request, "failed"); }
        });
    }

    @PluginMethod public void cancelActive(PluginCall call) {
        main.post(() -> { if (active != null) finish(active, "cancelled"); call.resolve(state()); });
    }

    private void reward(final Request request, ATAdInfo info) {
        // Ignores stale requests, requests already resolved by timeout or cancel, and duplicate
        // reward callbacks.
        if (active != request || request.settled || request.rewarded) return;
        // The reward must go to the same player that was captured when the request was created. If
        // the session changed or was deauthorized mid-ad, the request ends without a reward.
        if (!PlayerSession.authorized || !request.player.equals(PlayerSession.openId)) { finish(request, "unauthorized"); return; }
        try {
            // The ledger records the reward under the request id. A false result, whether from
            // quota or a failed write, ends the request unrewarded.
            if (!ledger.reward(request.player, request.id, request.placement)) { finish(request, "quota_or_storage_error"); return; }
            // `settled` is set before resolving, so the later close callback's `finish` will not
            // resolve the call a second time.
            request.rewarded = true; request.settled = true;
            Log.i(TAG, "Reward callback accepted request=" + request.id + " " + network(info));
            JSObject result = outcome("rewarded", true); result.put("receiptId", request.id);
            request.call.resolve(result); publish();
        } catch (RuntimeException error) { Log.e(TAG, "Reward quota persistence failed", error); finish(request, "storage_error"); }
    }

    private void finish(Request request, String status) {
        // Only the current request can be finished, so a late callback or timeout from an earlier
        // request cannot clear a newer one.
        if (active != request) return;
        if (request.timeout != null) main.removeCallbacks(request.timeout);
        // The call is resolved here only if `reward` has not already done so. Either way, `active`
        // is cleared and loading continues.
        if (!request.settled) { request.settled = true; request.call.resolve(outcome(status, false)); }
        active = null;
        preload();
    }

    /**
     * Each outcome includes the full state, so callers get the updated quota counts with the
     * status.
     */
    private JSObject outcome(String status, boolean rewarded) {
        JSObject result = state(); result.put("status", status); result.put("rewarded", rewarded);
        if (status.equals("quota_exhausted")) {
            result.put("message", "今日广告次数已用完（15/15），请明日再来");
        }
        if (status.equals("resource_supply_exhausted")) {
            result.put("message", "今日资源补给已领完，请明日再来");
        }
        return result;
    }

    /**
     * Quota reads that throw are logged and reported as 0, so a storage error shows up as an
     * exhausted quota instead of failing the status call.
     */
    private JSObject state() {
        JSObject result = new JSObject();
        int remaining;
        try {
            remaining = ledger != null ? ledger.remaining(PlayerSession.openId) : 0;
        } catch (RuntimeException error) {
            Log.e(TAG, "Quota unavailable", error);
            remaining = 0;
        }
        int resourceSupplyRemaining;
        try {
            resourceSupplyRemaining = ledger != null
                    ? ledger.remaining(PlayerSession.openId, "daily-resource-supply")
                    : 0;
        } catch (RuntimeException error) {
            Log.e(TAG, "Resource supply quota unavailable", error);
            resourceSupplyRemaining = 0;
        }
        // "Ready" needs SDK init, auto-load, an authorized player, no active request and a loaded
        // ad, all at once.
        result.put("ready", initialized && autoLoad && PlayerSession.authorized && active == null &&
                ATRewardVideoAutoAd.isAdReady(REWARDED_PLACEMENT_ID));
        result.put("busy", active != null);
        result.put("remaining", remaining);
        result.put("limit", RewardLedger.LIMIT);
        result.put("initialized", initialized);
        result.put("resourceSupplyRemaining", resourceSupplyRemaining);
        result.put("resourceSupplyLimit", RewardLedger.RESOURCE_SUPPLY_LIMIT);
        return result;
    }

    private void publish() { notifyListeners("takuRewardedState", state()); }

    private String describe(AdError error) {
        if (error == null) return "unknown";
        return error.getCode() + ": " + error.getDesc();
    }

    private String network(ATAdInfo info) {
        if (info == null) return "channel=unknown";
        return "channel=" + info.getNetworkFirmId() + ", source=" + info.getAdsourceId();
    }

    @Override protected void handleOnDestroy() {
        // `destroyed` is set first, so that the `preload` inside `finish` returns early. The
        // pending call still resolves with "destroyed".
        destroyed = true;
        if (active != null) finish(active, "destroyed");
    }

    /**
     * Holds one show attempt. `settled` guarantees a single resolve of `call`, and `rewarded`
     * blocks a second grant.
     */
    private static class Request {
        final String id, placement, player;
        final PluginCall call;
        Runnable timeout;
        boolean rewarded, settled;
        Request(String id, String placement, PluginCall call) {
            // The player id is captured when the request is created, so `reward` can detect a
            // session change that happens during playback.
            this.id = id; this.placement = placement; this.call = call; this.player = PlayerSession.openId;
        }
    }
}
