/*
 * Exposes consent status, the policy screen and app exit to the web layer as the Capacitor plugin
 * "PrivacyConsent", delegating to PrivacyConsentManager.
 */
package com.midator.jianchao;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "PrivacyConsent")
public class PrivacyConsentPlugin extends Plugin {
    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject result = new JSObject();
        result.put("accepted", PrivacyConsentManager.isAccepted(getContext()));
        call.resolve(result);
    }

    @PluginMethod
    public void openPolicy(PluginCall call) {
        // Launching the activity is posted to the UI thread, and the call resolves there once the
        // policy screen has been started.
        getActivity().runOnUiThread(() -> {
            PrivacyConsentManager.openPolicy(getActivity());
            call.resolve();
        });
    }

    @PluginMethod
    public void exitApp(PluginCall call) {
        // Resolves before scheduling the finish, so the response reaches the web layer before the
        // activity is torn down.
        call.resolve();
        getActivity().runOnUiThread(() -> getActivity().finishAndRemoveTask());
    }
}
