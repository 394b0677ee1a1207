/*
 * Tests TakuAdsPlugin's refusals and outcomes through the bridge. A refusal arrives as a rejected
 * call whose message error() extracts; an ad outcome arrives as a successful reply whose
 * data.status status() reads. The taku.show property chooses how the next shown ad behaves, and
 * @After clears it so each test starts from the default.
 */
package com.midator.jianchao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TakuAdsPluginTest {
    private static final String SHOP = "{\"requestId\":\"r1\",\"placement\":\"shop\"}";

    @After
    public void resetStandIns() {
        AppDriver.resetStandIns();
    }

    private static String error(JSONObject reply) throws Exception {
        // Asserts the call was rejected before reading its text, so an unexpected success fails
        // here.
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    private static String status(JSONObject reply) throws Exception {
        return reply.getJSONObject("data").getString("status");
    }

    @Test
    public void setUpIsRefusedBeforeInitAndWithoutConsent() throws Exception {
        AppDriver app = AppDriver.consented();
        // Preloading before initialize is refused.
        assertEquals("广告未初始化", error(app.call("TakuAds", "preloadRewarded", "{}")));
        // Clearing the consent record after start-up shows the plugin checks stored consent at the
        // time of the call, even while the game is running.
        app.activity().getSharedPreferences("jianchao_privacy", Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals("请先同意隐私政策", error(app.call("TakuAds", "initialize", "{}")));
    }

    @Test
    public void aSecondInitializeWhileStartingIsRefused() throws Exception {
        AppDriver app = AppDriver.consented();
        String first = app.send("TakuAds", "initialize", "{}");
        // Both calls are posted before any looper runs, so the second arrives while the first is
        // still starting.
        String second = app.send("TakuAds", "initialize", "{}");
        app.settle();
        assertTrue(app.reply(first).getJSONObject("data").getBoolean("initialized"));
        assertEquals("广告初始化中", error(app.reply(second)));
    }

    @Test
    public void showingNeedsAnAuthorizedPlayerAndARequestId() throws Exception {
        AppDriver app = AppDriver.consented();
        app.call("TakuAds", "initialize", "{}");
        app.call("TakuAds", "preloadRewarded", "{}");
        // Without a signed-in player the call succeeds with status "unauthorized" instead of being
        // rejected.
        assertEquals("unauthorized", status(app.call("TakuAds", "showRewarded", SHOP)));
        app.call("TapTap", "loginAndAuthorize", "{}");
        // Once signed in, a request with no requestId is rejected.
        assertEquals("广告请求缺少标识", error(app.call("TakuAds", "showRewarded", "{\"placement\":\"shop\"}")));
    }

    @Test
    public void notReadyStartsALoad() throws Exception {
        AppDriver app = AppDriver.consented();
        app.call("TapTap", "loginAndAuthorize", "{}");
        app.call("TakuAds", "initialize", "{}");
        assertEquals("not-ready", status(app.call("TakuAds", "showRewarded", SHOP)));
        // Answering "not-ready" also starts a load, which has finished by the time the next call
        // settles.
        assertTrue(app.call("TakuAds", "getStatus", "{}").getJSONObject("data").getBoolean("ready"));
    }

    @Test
    public void dailyQuotasAreCheckedPerPlacement() throws Exception {
        AppDriver app = JobsTest.readyForAds();
        // Records are written with today's date so they count for the current day.
        String today = LocalDate.now().toString();
        // Full records: 15 of 15 ads under the openId, and 3 of 3 supplies under
        // "resource-supply|" plus the openId.
        app.activity().getSharedPreferences("jianchao_reward_quota", Context.MODE_PRIVATE).edit()
            .putString(PlayerSession.openId, today + "|15|")
            .putString("resource-supply|" + PlayerSession.openId, today + "|3|")
            .commit();
        JSONObject exhausted = app.call("TakuAds", "showRewarded", SHOP).getJSONObject("data");
        assertEquals("quota_exhausted", exhausted.getString("status"));
        assertEquals("今日广告次数已用完（15/15），请明日再来", exhausted.getString("message"));
        // The daily-resource-supply placement is checked against its own record and reports its
        // own status.
        assertEquals("resource_supply_exhausted",
            status(app.call("TakuAds", "showRewarded", "{\"requestId\":\"r2\",\"placement\":\"daily-resource-supply\"}")));
    }

    @Test
    public void aSecondShowIsBusyAndCancelActiveEndsTheFirst() throws Exception {
        AppDriver app = JobsTest.readyForAds();
        System.setProperty("taku.show", "stall");
        String first = app.send("TakuAds", "showRewarded", SHOP);
        // The first show is stalled, so a second one is answered at once with "busy".
        assertEquals("busy", status(app.call("TakuAds", "showRewarded", "{\"requestId\":\"r2\",\"placement\":\"shop\"}")));
        app.call("TakuAds", "cancelActive", "{}");
        // cancelActive answers the stalled first call with "cancelled".
        assertEquals("cancelled", status(app.reply(first)));
    }

    @Test
    public void anAdClosedEarlyFailedOrTimedOutEarnsNothing() throws Exception {
        AppDriver app = JobsTest.readyForAds();
        System.setProperty("taku.show", "close");
        assertEquals("closed", status(app.call("TakuAds", "showRewarded", SHOP)));
        System.setProperty("taku.show", "fail");
        assertEquals("failed", status(app.call("TakuAds", "showRewarded", "{\"requestId\":\"r2\",\"placement\":\"shop\"}")));

        System.setProperty("taku.show", "stall");
        String stalled = app.send("TakuAds", "showRewarded", "{\"requestId\":\"r3\",\"placement\":\"shop\"}");
        app.settle();
        // 179 seconds pass with no answer; the 180th second brings "timeout".
        app.pause(179);
        assertNull(app.reply(stalled));
        app.pause(1);
        assertEquals("timeout", status(app.reply(stalled)));
        // None of the closed, failed or timed-out shows counted, so all 15 remain.
        assertEquals(15, app.call("TakuAds", "getStatus", "{}").getJSONObject("data").getInt("remaining"));
    }
}
