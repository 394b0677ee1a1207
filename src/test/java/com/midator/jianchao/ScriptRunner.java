/*
 * Reads the script path from a system property, starts one AppDriver and turns each line into one
 * driver action. After each step it prints the screen state and then the bridge messages that step
 * produced. The sent list is sliced from the size it had before the step. shown keeps the last
 * description so that an unchanged screen is not printed twice, and listeners maps each
 * addListener callbackId to its event name so that later messages with that id print as events. An
 * unknown step or malformed JSON throws and ends the run at that line.
 */
package com.midator.jianchao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs MainActivity under Robolectric as Android starts it and plays the script that
 * -Dscript names, one step a line:
 * <pre>
 *   tap TEXT            taps the button that shows TEXT
 *   {"pluginId":...}    a call from the game page, in the form that Capacitor's page posts
 *   pause SECONDS       lets the main looper's clock move on
 *   destroy             Android destroys the activity
 * </pre>
 * Blank lines and lines that start with # are skipped. After each step it prints what the app
 * shows, when that changed, and every reply and event that the bridge sent to the page. Not named
 * like a test, so only -Dtest=ScriptRunner runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptRunner {
    /**
     * Maps a listener's callbackId to the eventName it asked for.
     */
    private final Map<String, String> listeners = new HashMap<>();
    /**
     * Starts empty, and describe never returns an empty string, so the first description always
     * prints.
     */
    private String shown = "";

    @Test
    public void play() throws Exception {
        String script = System.getProperty("script");
        if (script == null) throw new IllegalArgumentException("Name a script: -Dscript=examples/first-run.txt");
        AppDriver app = new AppDriver();
        // Prints what start-up showed before any step runs, including messages sent while the
        // driver was being built.
        print(app, app.sent);
        for (String line : Files.readAllLines(Paths.get(script))) {
            String step = line.trim();
            if (step.isEmpty() || step.startsWith("#")) continue;
            System.out.println("> " + step);
            // Marks where this step's messages begin in the shared sent list.
            int from = app.sent.size();
            if (step.startsWith("{")) {
                JSONObject message = new JSONObject(step);
                app.send(message);
                app.settle();
                // send wrote the callbackId into this same JSONObject, so it is read back here.
                // The mapping is in place before print, so events from this step already print as
                // events.
                if ("addListener".equals(message.optString("methodName"))) {
                    listeners.put(message.getString("callbackId"), message.getJSONObject("options").optString("eventName"));
                }
            } else if (step.startsWith("tap ")) {
                // substring(4) drops "tap "; for example, "tap 同意并继续" taps the button labelled
                // 同意并继续.
                app.tap(step.substring(4).trim());
            } else if (step.startsWith("pause ")) {
                // "pause 180" means 180 one-second steps; anything that is not a number throws
                // NumberFormatException.
                app.pause(Long.parseLong(step.substring(6).trim()));
            } else if (step.equals("destroy")) {
                app.destroy();
            } else {
                throw new IllegalArgumentException("Unknown step: " + step);
            }
            print(app, new ArrayList<>(app.sent.subList(from, app.sent.size())));
        }
    }

    private void print(AppDriver app, List<JSONObject> messages) {
        String now = describe(app);
        // Only a changed screen is printed, so repeated steps on the same screen print only their
        // messages.
        if (!now.equals(shown)) System.out.print(now);
        shown = now;
        for (JSONObject message : messages) {
            String callbackId = message.optString("callbackId");
            // A callbackId that belongs to a listener marks an event; every other message is the
            // answer to a call.
            if (listeners.containsKey(callbackId)) {
                System.out.println("  event " + message.optString("pluginId") + "." + listeners.get(callbackId) + " " + message.opt("data"));
            } else {
                String call = message.optString("pluginId") + "." + message.optString("methodName");
                // success false marks a rejection, whose text is printed from error.message.
                if (message.optBoolean("success")) System.out.println("  reply " + call + " " + message.opt("data"));
                else System.out.println("  rejected " + call + " " + message.optJSONObject("error").optString("message"));
            }
        }
    }

    private String describe(AppDriver app) {
        StringBuilder text = new StringBuilder();
        // Finishing is reported first, since the dialog or screen may still be attached while the
        // activity goes.
        if (app.activity().isFinishing()) text.append("  [the app finished]\n");
        AlertDialog dialog = app.dialog();
        if (dialog != null) {
            text.append("  [dialog] ").append(shadowOf(dialog).getTitle()).append('\n');
            // Blank lines between paragraphs become indented line breaks, so the whole message
            // stays under its title.
            text.append("    ").append(String.valueOf(shadowOf(dialog).getMessage()).replace("\n\n", "\n    ")).append('\n');
            // Hidden buttons are skipped, so only the buttons the user can press are listed, in
            // neutral, negative, positive order.
            for (int which : new int[]{AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) text.append("    [").append(button.getText()).append("]\n");
            }
        }
        Activity screen = app.screen;
        if (screen != null) {
            text.append("  [screen ").append(screen.getClass().getSimpleName()).append("]\n");
            for (View view : AppDriver.views(screen.getWindow().getDecorView())) {
                // Button is tested before TextView because Button extends TextView; the other
                // order would print buttons as plain text.
                if (view instanceof Button) text.append("    [").append(((Button) view).getText()).append("]\n");
                else if (view instanceof TextView) text.append("    ").append(((TextView) view).getText()).append('\n');
                else if (view instanceof WebView) text.append("    web page ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
            }
        }
        // The game line is printed only when nothing covers it and the app is not finishing; a
        // null webView means consent has not started it yet.
        if (dialog == null && screen == null && !app.activity().isFinishing()) {
            text.append(app.webView() == null ? "  [the game has not started]\n" : "  [the game page]\n");
        }
        return text.toString();
    }
}
