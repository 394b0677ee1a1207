/*
 * Gates startup on a versioned privacy consent that is kept in the private preferences file
 * "jianchao_privacy", and supplies small view styling helpers. Callers pass a Runnable to
 * showIfRequired. If the stored value already matches VERSION, the Runnable runs at once.
 * Otherwise a non-cancelable dialog is shown: accepting saves VERSION and then runs the Runnable,
 * and refusing finishes the task. The plugin also reads isAccepted to report the consent status.
 */
package com.midator.jianchao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

final class PrivacyConsentManager {
    static final String POLICY_URL = "https://playgame.quickjoy.com/agreement/privacy/id/10712.html";
    static final int INK = Color.rgb(23, 44, 61);
    static final int CREAM = Color.rgb(246, 249, 250);
    /**
     * The stored value is compared for exact equality with this constant, so changing it makes
     * every earlier acceptance invalid and brings the dialog back.
     */
    private static final String VERSION = "10712-v3-20261108";

    static boolean isAccepted(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("jianchao_privacy", Context.MODE_PRIVATE);
        // A missing entry reads as the empty string, which never equals VERSION, so a first launch
        // counts as not accepted.
        return VERSION.equals(preferences.getString("accepted", ""));
    }

    static void openPolicy(Activity activity) {
        activity.startActivity(new Intent(activity, PolicyActivity.class));
    }

    static void showIfRequired(Activity activity, Runnable accepted) {
        if (isAccepted(activity)) {
            accepted.run();
            return;
        }
        String content = "欢迎使用《舰潮》，请阅读《隐私政策》和《第三方SDK清单》。\n\n" +
            "穿山甲广告 SDK：在您同意后，SDK 将自动读取设备 IP 地址，用于广告投放、效果统计和反作弊。具体信息处理范围及使用场景详见第三方SDK清单。\n\n" +
            "为提供账号登录、实名认证、防沉迷及游戏统计服务，我们接入 TapTap SDK，按隐私政策处理相关账号与使用信息。\n\n" +
            "为提供激励视频广告，我们接入 Taku 聚合广告及腾讯优量汇、穿山甲／GroMore 等广告 SDK。相关 SDK 将处理设备型号、系统版本、设备标识符（如 OAID、Android ID）、IP地址及广告展示、点击等信息，用于广告投放、效果统计和反作弊。\n\n" +
            "我们将在取得您的同意后启用相关 SDK。";
        SpannableString spannable = new SpannableString(content);
        // This finds the first occurrence without a space. The second paragraph writes it with
        // spaces, so the bold lands in the later paragraph that lists what the ad SDKs process.
        int ipAddressStart = content.indexOf("IP地址");
        spannable.setSpan(
            new StyleSpan(Typeface.BOLD),
            ipAddressStart,
            ipAddressStart + "IP地址".length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        int pangleSectionStart = content.indexOf("穿山甲广告 SDK：");
        // Adding one includes the full stop, so the span runs from the heading through the first
        // sentence of that paragraph only.
        int pangleSectionEnd = content.indexOf("。", pangleSectionStart) + 1;
        spannable.setSpan(
            new StyleSpan(Typeface.BOLD),
            pangleSectionStart,
            pangleSectionEnd,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        // Because the dialog is not cancelable, back presses and outside touches cannot dismiss
        // it, and the only ways out are accept or refuse. The neutral button gets a null listener
        // here and its real handler in the show listener.
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.PrivacyDialogTheme)
            .setTitle("隐私政策与个人信息保护")
            .setMessage(spannable)
            .setCancelable(false)
            .setNeutralButton("查看隐私政策", null)
            .setNegativeButton("不同意并退出", (ignored, which) -> activity.finishAndRemoveTask())
            .setPositiveButton("同意并继续", (ignored, which) -> {
                // commit writes synchronously and reports success, so the callback runs only after
                // consent is stored. On failure the dialog is built and shown again instead of
                // proceeding.
                boolean saved = activity.getSharedPreferences("jianchao_privacy", Context.MODE_PRIVATE)
                    .edit()
                    .putString("accepted", VERSION)
                    .commit();
                if (saved) accepted.run();
                else showIfRequired(activity, accepted);
            })
            .create();
        dialog.setOnShowListener(ignored -> {
            // Replacing the button's click listener after show skips the default dismiss, so
            // opening the policy leaves the consent dialog in place underneath.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> openPolicy(activity));
            Window window = dialog.getWindow();
            if (window != null) {
                window.setGravity(Gravity.CENTER);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                // The width is the smaller of 520dp and 90% of the screen width. For example, at
                // density 2 on a 1080px screen this is min(1040, 972) = 972px, and the height
                // wraps the content.
                int maxWidth = dp(activity, 520);
                int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
                window.setLayout(Math.min(maxWidth, (int) (screenWidth * 0.9f)), WindowManager.LayoutParams.WRAP_CONTENT);
            }
        });
        dialog.show();
    }

    static int dp(Context context, int value) {
        // Converts dp to pixels with rounding; for example, 520 at density 2.75 gives 1430.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The size goes to setTextSize, which treats it as scaled pixels.
     */
    static TextView text(Context context, String value, int size) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(INK);
        view.setTextSize(size);
        return view;
    }

    static GradientDrawable frame(Context context, int color) {
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(color);
        return frame;
    }

    /**
     * The text uses INK, and the background is a flat fill of the given color built by frame.
     */
    static Button button(Context context, String value, int color) {
        Button button = new Button(context);
        button.setText(value);
        button.setTextColor(INK);
        button.setBackground(frame(context, color));
        return button;
    }
}
