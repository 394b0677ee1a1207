/*
 * Drives the TapTap plugin's loginAndAuthorize through the app driver under Robolectric. Each test
 * checks the reply's state or code and the PlayerSession fields openId and authorized. The system
 * properties taptap.login and taptap.compliance choose what the login and compliance SDK classes
 * answer, and those answers are posted to the main looper. call returns a reply, while send
 * returns an id; that id's reply, if any, is read with reply after settle has let the posted
 * callbacks run. Properties and static state outlive a single test, which is why a reset hook runs
 * after each one.
 */
package com.midator.jianchao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.login.TapTapLogin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TapTapPluginTest {
    private final AppDriver app = AppDriver.consented();

    @After
    public void resetStandIns() {
        AppDriver.resetStandIns();
    }

    /**
     * Reads the reply's data object, where the plugin puts the attempt's state, code and message.
     * The refusal test below reads success and error at the top level instead.
     */
    private JSONObject login() throws Exception {
        return app.call("TapTap", "loginAndAuthorize", "{}").getJSONObject("data");
    }

    @Test
    public void signInIsRefusedWithoutConsent() throws Exception {
        // Clearing the jianchao_privacy preferences undoes the consent the driver was built with,
        // so this call must be refused.
        app.activity().getSharedPreferences("jianchao_privacy", Context.MODE_PRIVATE).edit().clear().commit();
        JSONObject reply = app.call("TapTap", "loginAndAuthorize", "{}");
        assertFalse(reply.getBoolean("success"));
        assertEquals("Privacy consent is required before starting TapTap.", reply.getJSONObject("error").getString("message"));
    }

    @Test
    public void aCachedAccountSkipsTheLogin() throws Exception {
        login();
        String openId = PlayerSession.openId;
        app.call("TapTap", "exitCompliance", "{}");
        // Once login is set to fail, an authorized reply that keeps the same openId can only come
        // from the account the first login left current.
        System.setProperty("taptap.login", "fail");
        assertEquals("authorized", login().getString("state"));
        assertEquals(openId, PlayerSession.openId);
    }

    @Test
    public void aCancelledOrFailedLoginEndsTheCall() throws Exception {
        System.setProperty("taptap.login", "cancel");
        assertEquals("cancelled", login().getString("state"));
        System.setProperty("taptap.login", "fail");
        JSONObject failed = login();
        assertEquals("error", failed.getString("state"));
        // The check uses endsWith because the SDK exception text comes at the end of the message,
        // after whatever the plugin puts in front.
        assertTrue(failed.getString("message").endsWith("TapTap login failed (network error)"));
        assertFalse(PlayerSession.authorized);
    }

    @Test
    public void aSecondCallWhileOneIsPendingIsInProgress() throws Exception {
        System.setProperty("taptap.compliance", "1095");
        // With compliance code 1095 the first attempt gets no final answer, so it is still open
        // when the second call arrives.
        String first = app.send("TapTap", "loginAndAuthorize", "{}");
        app.settle();
        assertEquals("in_progress", login().getString("state"));
        // The first attempt still has no reply after settle, which shows the second call was
        // answered in_progress without ending the first.
        assertNull(app.reply(first));
    }

    @Test
    public void aBlockingCodeEndsTheAttemptAndALate500IsIgnored() throws Exception {
        app.send("TapTap", "addListener", "{\"eventName\":\"tapTapCompliance\"}");
        System.setProperty("taptap.compliance", "1050");
        JSONObject blocked = login();
        assertEquals("blocked", blocked.getString("state"));
        assertEquals(1050, blocked.getInt("code"));
        assertEquals("今日允许的游戏时长已用完", blocked.getString("message"));

        System.clearProperty("taptap.compliance");
        // The stub's startup opens a new session, so this default 500 does reach the registered
        // callback as a late result. The checks below show the plugin ignored it: there is no
        // authorization, the status stays 1050, and the only event is the one from the block.
        TapTapCompliance.startup(app.activity(), PlayerSession.openId);
        app.settle();
        assertFalse(PlayerSession.authorized);
        assertEquals(1050, app.call("TapTap", "getStatus", "{}").getJSONObject("data").getInt("code"));
        assertEquals(1, app.events("TapTap").size());
    }

    @Test
    public void exitClearsTheUserAndAnAccountSwitchAlsoLogsOut() throws Exception {
        System.setProperty("taptap.compliance", "1000");
        assertEquals(1000, login().getInt("code"));
        // Code 1000 clears the player's openId but leaves the TapTap account current.
        assertEquals("", PlayerSession.openId);
        assertNotNull(TapTapLogin.getCurrentTapAccount());

        System.setProperty("taptap.compliance", "1001");
        assertEquals(1001, login().getInt("code"));
        assertEquals("", PlayerSession.openId);
        // Code 1001 also clears the openId, and it logs the TapTap account out as well.
        assertNull(TapTapLogin.getCurrentTapAccount());
    }

    @Test
    public void aLoginThatLogoutReplacedIsDropped() throws Exception {
        String attempt = app.send("TapTap", "loginAndAuthorize", "{}");
        // The logout is sent before settle runs the login's posted result, so it replaces the
        // attempt. The attempt is then answered with 1000, the same code an exit gives, and its
        // account never sets the session.
        app.send("TapTap", "logout", "{}");
        app.settle();
        assertEquals(1000, app.reply(attempt).getJSONObject("data").getInt("code"));
        assertEquals("", PlayerSession.openId);
        assertFalse(PlayerSession.authorized);
    }

    @Test
    public void aLoginThatExitComplianceReplacedIsDropped() throws Exception {
        login();
        app.call("TapTap", "logout", "{}");
        String attempt = app.send("TapTap", "loginAndAuthorize", "{}");
        // exitCompliance is also sent before the new attempt's posted results run, so like logout
        // it replaces the attempt, which answers 1000 and leaves the player unauthorized.
        app.send("TapTap", "exitCompliance", "{}");
        app.settle();
        assertEquals(1000, app.reply(attempt).getJSONObject("data").getInt("code"));
        assertFalse(PlayerSession.authorized);
    }
}
