// Stand-in for the Taku ad SDK, which no registry here serves: only what TakuAdsPlugin and AdPrivacySettings call.
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Rewarded auto-load: each placement that init names starts afresh and loads one ad, reported on the main looper, and
 * loads the next one after a show. Settings: taku.load=fail makes loading fail; taku.show=close
 * closes before the reward, =fail fails to play, =stall starts playing and never finishes.
 */
public final class ATRewardVideoAutoAd {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<String, Map<String, Object>> localExtras = new HashMap<>();
    private static final Map<String, ATRewardVideoAutoLoadListener> listeners = new HashMap<>();
    private static final Set<String> ready = new HashSet<>();
    private static int shown;

    private ATRewardVideoAutoAd() {}

    public static void setLocalExtra(String placementId, Map<String, Object> extra) {
        // Extras are stored but never read here, while the Taku SDK passes them on to the ad
        // networks when it loads.
        localExtras.put(placementId, extra);
    }

    public static void init(Activity activity, String[] placementIds, ATRewardVideoAutoLoadListener listener) {
        for (String placementId : placementIds) {
            listeners.put(placementId, listener);
            ready.remove(placementId);
            load(placementId);
        }
    }

    public static boolean isAdReady(String placementId) {
        return ready.contains(placementId);
    }

    public static void show(Activity activity, String placementId, ATRewardVideoAutoEventListener listener) {
        // Every ad reports network firm 0 and a source id made of the placement id, "#" and a
        // running count of shows, for example p#3 on the third show; the Taku SDK reports the
        // values of the network that served the ad.
        ATAdInfo info = new ATAdInfo(0, placementId + "#" + (++shown));
        if (!ready.remove(placementId)) {
            MAIN.post(() -> listener.onRewardedVideoAdPlayFailed(new AdError("4001", "no ad is ready"), info));
            return;
        }
        String outcome = System.getProperty("taku.show", "complete");
        if (outcome.equals("fail")) {
            MAIN.post(() -> listener.onRewardedVideoAdPlayFailed(new AdError("4002", "video could not play"), info));
            load(placementId);
            return;
        }
        MAIN.post(() -> listener.onRewardedVideoAdPlayStart(info));
        if (outcome.equals("stall")) return;
        if (!outcome.equals("close")) {
            MAIN.post(() -> listener.onRewardedVideoAdPlayEnd(info));
            MAIN.post(() -> listener.onReward(info));
        }
        MAIN.post(() -> listener.onRewardedVideoAdClosed(info));
        load(placementId);
    }

    private static void load(String placementId) {
        boolean fail = "fail".equals(System.getProperty("taku.load"));
        MAIN.post(() -> {
            ATRewardVideoAutoLoadListener listener = listeners.get(placementId);
            if (fail) {
                listener.onRewardVideoAutoLoadFail(placementId, new AdError("4003", "no fill"));
                return;
            }
            ready.add(placementId);
            listener.onRewardVideoAutoLoaded(placementId);
        });
    }
}
