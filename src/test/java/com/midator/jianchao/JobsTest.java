/*
 * Runs each feature end to end through AppDriver: the consent gate, the policy screen, TapTap
 * sign-in and sign-out, and a rewarded ad from setup to reward. Each test builds a fresh activity,
 * and the @After hook clears the system properties and the TapTap sign-in that would otherwise
 * carry into the next test. PlayerSession's static fields are not reset here; each sign-in
 * overwrites them.
 */
package com.midator.jianchao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One test a job, through MainActivity, its dialog and its bridge as the page reaches them. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * requestId comes back as the reward's receiptId, and placement picks the quota; "shop" counts
     * against the 15-a-day ad quota.
     */
    private static final String SHOP = "{\"requestId\":\"r1\",\"placement\":\"shop\"}";

    @After
    public void resetStandIns() {
        AppDriver.resetStandIns();
    }

    @Test
    public void theGameStartsOnlyAfterConsentAndAtOnceWhenItIsStored() {
        AppDriver first = new AppDriver();
        assertNotNull(first.dialog());
        assertNull(first.webView());
        first.tap("同意并继续");
        assertNull(first.dialog());
        assertNotNull(first.webView());

        // A second driver in the same test reads the consent the first one stored, so no dialog
        // appears and the bridge starts at once.
        AppDriver next = new AppDriver();
        assertNull(next.dialog());
        assertNotNull(next.webView());
    }

    @Test
    public void thePolicyScreenShowsThePolicyAndCloses() {
        AppDriver app = new AppDriver();
        app.tap("查看隐私政策");
        assertTrue(app.screen instanceof PolicyActivity);
        WebView page = (WebView) AppDriver.views(app.screen.getWindow().getDecorView()).stream()
            .filter(view -> view instanceof WebView).findFirst().get();
        assertEquals(PrivacyConsentManager.POLICY_URL, shadowOf(page).getLastLoadedUrl());
        // Opening the policy does not dismiss the dialog, so coming back leaves the user facing
        // the same choice.
        assertNotNull("the consent dialog stays open", app.dialog());
        app.tap("返回");
        assertNull(app.screen);
    }

    @Test
    public void privacyConsentPluginReportsOpensThePolicyAndExits() throws Exception {
        AppDriver app = AppDriver.consented();
        assertTrue(app.call("PrivacyConsent", "getStatus", "{}").getJSONObject("data").getBoolean("accepted"));
        // openPolicy succeeds and starts the same PolicyActivity that the dialog's button starts.
        assertTrue(app.call("PrivacyConsent", "openPolicy", "{}").getBoolean("success"));
        assertTrue(app.screen instanceof PolicyActivity);
        assertTrue(app.call("PrivacyConsent", "exitApp", "{}").getBoolean("success"));
        assertTrue(app.activity().isFinishing());
    }

    @Test
    public void tapTapSignInAuthorizesThePlayer() throws Exception {
        AppDriver app = AppDriver.consented();
        // The listener is added with send before sign-in, so its event is already being captured;
        // events() finds it by plugin and addListener.
        app.send("TapTap", "addListener", "{\"eventName\":\"tapTapCompliance\"}");
        JSONObject result = app.call("TapTap", "loginAndAuthorize", "{}").getJSONObject("data");
        assertEquals("authorized", result.getString("state"));
        assertEquals(500, result.getInt("code"));
        // The event and the later getStatus must carry the same object as the reply, compared as
        // JSON text.
        assertEquals(result.toString(), app.events("TapTap").get(0).toString());
        assertEquals(result.toString(), app.call("TapTap", "getStatus", "{}").getJSONObject("data").toString());
        assertTrue(PlayerSession.authorized);
        assertFalse(PlayerSession.openId.isEmpty());
    }

    @Test
    public void tapTapSignOutBlocksThePlayer() throws Exception {
        AppDriver app = AppDriver.consented();
        // Before any sign-in, exitCompliance is answered with a state rather than refused.
        assertEquals("not_initialized", app.call("TapTap", "exitCompliance", "{}").getJSONObject("data").getString("state"));
        app.call("TapTap", "loginAndAuthorize", "{}");
        JSONObject logout = app.call("TapTap", "logout", "{}").getJSONObject("data");
        assertEquals("blocked", logout.getString("state"));
        assertEquals(1000, logout.getInt("code"));
        assertFalse(PlayerSession.authorized);
        // Sign-out clears the openId as well as the flag, which PlayerSession.block alone does
        // not.
        assertEquals("", PlayerSession.openId);
        // After sign-out, the same call reports that compliance has exited.
        assertEquals("exited", app.call("TapTap", "exitCompliance", "{}").getJSONObject("data").getString("state"));
    }

    @Test
    public void takuSetUpLoadsARewardedAd() throws Exception {
        AppDriver app = AppDriver.consented();
        app.call("TapTap", "loginAndAuthorize", "{}");
        // Added before initialize so every readiness event is captured; the check below reads only
        // the last one, since earlier states may come first.
        app.send("TakuAds", "addListener", "{\"eventName\":\"takuRewardedState\"}");
        assertTrue(app.call("TakuAds", "initialize", "{}").getJSONObject("data").getBoolean("initialized"));
        app.call("TakuAds", "preloadRewarded", "{}");
        List<JSONObject> events = app.events("TakuAds");
        assertTrue(events.get(events.size() - 1).getBoolean("ready"));
        JSONObject status = app.call("TakuAds", "isRewardedReady", "{}").getJSONObject("data");
        assertTrue(status.getBoolean("ready"));
        // Full quotas for a fresh player: 15 ads and 3 resource supplies.
        assertEquals(15, status.getInt("remaining"));
        assertEquals(3, status.getInt("resourceSupplyRemaining"));
    }

    @Test
    public void aWatchedAdRewardsOnceAndCountsAgainstTheDailyQuota() throws Exception {
        AppDriver app = readyForAds();
        String id = app.send("TakuAds", "showRewarded", SHOP);
        // send and settle instead of call, so the count below sees every message sent for this id.
        app.settle();
        JSONObject result = app.reply(id).getJSONObject("data");
        assertEquals("rewarded", result.getString("status"));
        assertEquals("r1", result.getString("receiptId"));
        // The show is answered exactly once.
        assertEquals(1, app.sent.stream().filter(message -> id.equals(message.optString("callbackId"))).count());
        JSONObject status = app.call("TakuAds", "getStatus", "{}").getJSONObject("data");
        // 15 less the one reward just granted.
        assertEquals(14, status.getInt("remaining"));
        // The plugin is free again once the show has ended.
        assertFalse(status.getBoolean("busy"));
    }

    @Test
    public void destroyingTheActivitySettlesWhatIsPending() throws Exception {
        AppDriver app = readyForAds();
        // With "stall" the ad never ends, so the show call stays unanswered.
        System.setProperty("taku.show", "stall");
        String ad = app.send("TakuAds", "showRewarded", SHOP);
        app.call("TapTap", "logout", "{}");
        // Set before the second sign-in; the asserts below show that this sign-in then stays
        // unanswered as well.
        System.setProperty("taptap.compliance", "1095");
        String login = app.send("TapTap", "loginAndAuthorize", "{}");
        app.settle();
        assertNull(app.reply(ad));
        assertNull(app.reply(login));
        // Teardown must answer every call still pending: the ad with "destroyed" and the sign-in
        // with "blocked" plus a message.
        app.destroy();
        assertEquals("destroyed", app.reply(ad).getJSONObject("data").getString("status"));
        JSONObject settled = app.reply(login).getJSONObject("data");
        assertEquals("blocked", settled.getString("state"));
        assertEquals("登录会话已结束，请重试", settled.getString("message"));
    }

    /**
     * Shared with TakuAdsPluginTest: a signed-in player with ads initialized and one rewarded ad
     * preloaded.
     */
    static AppDriver readyForAds() throws Exception {
        AppDriver app = AppDriver.consented();
        app.call("TapTap", "loginAndAuthorize", "{}");
        app.call("TakuAds", "initialize", "{}");
        app.call("TakuAds", "preloadRewarded", "{}");
        return app;
    }
}
