/*
 * The app's single Capacitor activity. It registers the three plugins, then holds back the
 * bridge's start until the consent check calls back, and it restarts itself when consent arrives
 * after it is already on screen.
 */
package com.midator.jianchao;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, because BridgeActivity builds the
        // bridge there from the plugins registered so far.
        registerPlugin(PrivacyConsentPlugin.class);
        registerPlugin(TapTapPlugin.class);
        registerPlugin(TakuAdsPlugin.class);
        super.onCreate(savedInstanceState);
    }

    /** BridgeActivity.onCreate starts the game here; it waits until privacy consent is stored. */
    @Override
    protected void load() {
        PrivacyConsentManager.showIfRequired(this, () -> {
            // The bridge registers activity-result launchers, which an activity may only do before
            // it starts, so consent given later starts the game through a fresh onCreate.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) recreate();
            else super.load();
        });
    }
}
