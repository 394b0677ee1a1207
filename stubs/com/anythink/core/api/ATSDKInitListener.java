// Stand-in for the Taku ad SDK, which no registry here serves: only what TakuAdsPlugin and AdPrivacySettings call.
package com.anythink.core.api;

public interface ATSDKInitListener {
    void onSuccess();

    void onFail(String message);
}
