// Stand-in for the Taku ad SDK, which no registry here serves: only what TakuAdsPlugin and AdPrivacySettings call.
package com.anythink.core.api;

public class ATAdInfo {
    private final int networkFirmId;
    private final String adsourceId;

    public ATAdInfo(int networkFirmId, String adsourceId) {
        this.networkFirmId = networkFirmId;
        this.adsourceId = adsourceId;
    }

    public int getNetworkFirmId() {
        return networkFirmId;
    }

    public String getAdsourceId() {
        return adsourceId;
    }
}
