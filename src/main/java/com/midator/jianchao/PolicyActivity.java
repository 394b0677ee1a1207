/*
 * Shows the policy on a plain vertical layout: a title, a WebView that loads the policy address,
 * and a back button that only finishes this activity and returns to whatever started it. It keeps
 * no state and reads nothing from its Intent.
 */
package com.midator.jianchao;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

/** The privacy policy at POLICY_URL, built in code with PrivacyConsentManager's helpers. */
public class PolicyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = PrivacyConsentManager.dp(this, 16);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        root.setBackground(PrivacyConsentManager.frame(this, PrivacyConsentManager.CREAM));
        root.addView(PrivacyConsentManager.text(this, "隐私政策", 20));

        WebView policy = new WebView(this);
        policy.loadUrl(PrivacyConsentManager.POLICY_URL);
        // A height of 0 with weight 1 lets the WebView fill all the space that the title and the
        // 48 dp button leave.
        root.addView(policy, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        Button close = PrivacyConsentManager.button(this, "返回", Color.rgb(214, 228, 236));
        // Finishing returns to the screen underneath; JobsTest shows that the consent dialog is
        // still open there.
        close.setOnClickListener(view -> finish());
        root.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PrivacyConsentManager.dp(this, 48)));
        setContentView(root);
    }
}
