/*
 * Wraps Robolectric's controller for MainActivity and routes every input through settle(). After
 * each tap, posted message, clock step or teardown, settle drains the other loopers, runs the main
 * looper one task at a time, records each script the bridge evaluated into sent, and then builds
 * any activity the app started into screen. The fields sent, lastScript, callbackId and screen
 * carry over from step to step, so one driver serves one activity on the test thread. Replies are
 * matched to calls by the callbackId that send assigns.
 */
package com.midator.jianchao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.getcapacitor.MessageHandler;
import com.taptap.sdk.login.TapTapLogin;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the host's and the game page's part for MainActivity: starts it as Android does, taps the
 * buttons it shows, brings up the screens it starts, posts the page's calls to the bridge and keeps
 * every reply and event that the bridge sends back. Shared by ScriptRunner and the tests.
 */
final class AppDriver {
    /**
     * This is the prefix of every script the bridge evaluates to deliver a message; collect strips
     * it and the closing parenthesis to get the JSON.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    final ActivityController<MainActivity> controller;
    /** Every message the bridge sent to the page, in order. */
    final List<JSONObject> sent = new ArrayList<>();
    /** A screen that the app started and that is still open. */
    Activity screen;
    /**
     * Compared by reference in collect, so a script still in place after another task is not
     * recorded twice.
     */
    private String lastScript;
    /**
     * Counts up from 0, so the first message gets "1". Ids are unique within one driver only.
     */
    private int callbackId;

    AppDriver() {
        // The shadow's current WebView package is set before setup, so it is already in place when
        // onCreate runs.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.102";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() takes the activity through create, start, resume and visible, as a launch does.
        // settle then lets the consent dialog or the game come up.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
    }

    /** Starts the app and accepts the consent dialog, so that the game runs. */
    static AppDriver consented() {
        AppDriver app = new AppDriver();
        // Accepting through the dialog's own button stores consent the way a user does, so the
        // game has started by the time this returns.
        app.tap("同意并继续");
        return app;
    }

    /** Clears the stand-ins' settings and the account that the TapTap stand-in keeps between runs. */
    static void resetStandIns() {
        // Clearing each property leaves it unset, so the next test starts from the defaults
        // whatever this one set.
        for (String setting : new String[]{"taptap.login", "taptap.compliance", "taku.init", "taku.load", "taku.show"}) {
            System.clearProperty(setting);
        }
        TapTapLogin.logout();
    }

    MainActivity activity() {
        return controller.get();
    }

    AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may already be dismissed. Only one that is still showing counts, so
        // callers see null once a tap closes it.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    void tap(String text) {
        Button button = button(text);
        // Failing here rather than doing nothing makes a wrong label, or a screen that is not up
        // yet, fail at the step that needed it.
        if (button == null) throw new IllegalArgumentException("No button shows \"" + text + "\"");
        button.performClick();
        settle();
    }

    /** Posts one call as the page does and returns the bridge's first reply to it, or null. */
    JSONObject call(String pluginId, String methodName, String options) throws JSONException {
        // An answer that waits on the clock has not arrived by the time settle returns, so it
        // reads as null here. For those, use send, then pause, then reply.
        String id = send(pluginId, methodName, options);
        settle();
        return reply(id);
    }

    /** Posts one call without letting the loopers run; returns its callbackId. */
    String send(String pluginId, String methodName, String options) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("pluginId", pluginId);
        message.put("methodName", methodName);
        message.put("options", new JSONObject(options));
        return send(message);
    }

    String send(JSONObject message) throws JSONException {
        // Pre-increment, so ids start at "1" and never repeat within this driver.
        String id = String.valueOf(++callbackId);
        message.put("type", "message");
        message.put("callbackId", id);
        // Script lines may leave out options; an empty object is filled in so every message has
        // the same shape.
        if (!message.has("options")) message.put("options", new JSONObject());
        // Fetches the object the bridge registered under "androidBridge", so the message enters
        // the same way a postMessage from the page does.
        MessageHandler handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        return id;
    }

    /** The first message sent so far for a callbackId, or null. */
    JSONObject reply(String id) {
        for (JSONObject message : sent) {
            // optString gives "" for messages without a callbackId, and that never equals an id
            // from send. Later messages with the same id are ignored.
            if (id.equals(message.optString("callbackId"))) return message;
        }
        return null;
    }

    /** Events sent so far for a listener that the page added with addListener. */
    List<JSONObject> events(String pluginId) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject message : sent) {
            // Selects messages tagged with this plugin and methodName addListener, so the events
            // of all of that plugin's listeners come back merged in the order they were sent.
            if (pluginId.equals(message.optString("pluginId")) && "addListener".equals(message.optString("methodName"))) {
                events.add(message.optJSONObject("data"));
            }
        }
        return events;
    }

    /** Lets the main looper's clock move on, one second at a time, running what falls due. */
    void pause(long seconds) {
        for (long i = 0; i < seconds; i++) {
            // Each one-second step is settled before the next. A task due after 180 s, for
            // example, runs on the 180th step and not before.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            settle();
        }
    }

    void destroy() {
        // Pauses, stops and destroys in that order, as Android tears down a visible activity.
        // settle then records what the app sends on the way out.
        controller.pause().stop().destroy();
        settle();
    }

    /**
     * Runs the plugin thread and the main looper until neither has work that is due, one main task
     * at a time so that each message to the page is seen. Returns the messages sent meanwhile.
     */
    List<JSONObject> settle() {
        // Index where this round's messages start, so only the new ones are returned.
        int from = sent.size();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (true) {
            // The other loopers run to idle first, so anything they post to the main looper shows
            // up as main work below.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            // The loop ends only when the main looper is still idle after the other loopers have
            // run. Work that passes back and forth between threads is followed until nothing is
            // due, while delayed tasks wait for pause.
            if (main.isIdle()) break;
            while (!main.isIdle()) {
                // One task at a time, because collect sees only the most recently evaluated
                // script; running several tasks together would lose all but the last message.
                main.runOneTask();
                collect();
            }
        }
        // Runs after the loopers settle, so a screen started by any task in this round is built.
        bringUpStartedScreen();
        return new ArrayList<>(sent.subList(from, sent.size()));
    }

    WebView webView() {
        // Null until the bridge exists, which means until consent, so tests use it to tell whether
        // the game has started.
        return activity().getBridge() == null ? null : activity().getBridge().getWebView();
    }

    private void collect() {
        WebView webView = webView();
        if (webView == null) return;
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // Each message is a new string, so a changed reference is a new message.
        if (script != lastScript && script != null && script.startsWith(FROM_NATIVE)) {
            try {
                // Drops the prefix and the final ')': for example,
                // "window.Capacitor.fromNative({...})" becomes "{...}".
                sent.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
            } catch (JSONException error) {
                // A message that will not parse fails the run instead of being skipped.
                throw new IllegalStateException(error);
            }
        }
        lastScript = script;
    }

    private void bringUpStartedScreen() {
        // A finished screen is dropped first; after "返回" is tapped on the policy screen, screen
        // reads null.
        if (screen != null && screen.isFinishing()) screen = null;
        // Robolectric hands each started intent out once, so each start is built only once.
        Intent started = shadowOf(activity()).getNextStartedActivity();
        // Intents without a component are left alone; only explicit starts such as PolicyActivity
        // are built.
        if (started == null || started.getComponent() == null) return;
        try {
            Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            // Overwrites screen, so only the most recently started screen is tracked.
            screen = Robolectric.buildActivity(type, started).setup().get();
        } catch (ClassNotFoundException error) {
            throw new IllegalStateException(error);
        }
    }

    private Button button(String text) {
        AlertDialog dialog = dialog();
        if (dialog != null) {
            // Dialog buttons are searched first, so a label that appears on both the dialog and a
            // screen resolves to the dialog's button.
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = dialog.getButton(which);
                if (button != null && text.contentEquals(button.getText())) return button;
            }
        }
        if (screen != null) {
            // Searches the screen's whole view tree from the decor view down and takes the first
            // Button with that exact text.
            for (View view : views(screen.getWindow().getDecorView())) {
                if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
            }
        }
        return null;
    }

    /**
     * Pre-order walk: the root first, then each child's subtree in index order.
     */
    static List<View> views(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) views.addAll(views(group.getChildAt(i)));
        }
        return views;
    }
}
