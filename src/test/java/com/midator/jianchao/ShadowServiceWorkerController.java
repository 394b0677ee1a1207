/*
 * A Robolectric shadow that replaces the static ServiceWorkerController.getInstance with a fresh
 * anonymous controller on every call. That controller returns null settings and ignores any client
 * it is given.
 */
package com.midator.jianchao;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric has no WebView provider, so Capacitor's Bridge gets a controller that keeps nothing. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            // The client is dropped, so nothing is ever delivered to it.
            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
