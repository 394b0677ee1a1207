/*
 * Holds one static call that tells the ad SDK which device fields to withhold from upload. Nothing
 * here checks consent or timing, so the caller decides when it runs.
 */
package com.midator.jianchao;

import com.anythink.core.api.ATSDK;
import com.anythink.core.api.DeviceDataInfo;

/**
 * The limits that the consent dialog promises for the ad SDKs: they may process the device model,
 * the system version, OAID, Android ID, the IP address and ad impressions and clicks, and nothing
 * else. Applied after consent, before ATSDK.init.
 */
final class AdPrivacySettings {
    private AdPrivacySettings() {}

    static void apply() {
        // Each constant is a field the SDK must not send. Adding one narrows what it may collect,
        // and removing one allows it again, so this list has to match what the dialog tells the
        // user.
        ATSDK.deniedUploadDeviceInfo(
            DeviceDataInfo.MAC,
            DeviceDataInfo.IMEI,
            DeviceDataInfo.GAID,
            DeviceDataInfo.INSTALLER,
            DeviceDataInfo.MCC,
            DeviceDataInfo.MNC,
            DeviceDataInfo.BRAND,
            DeviceDataInfo.LANGUAGE,
            DeviceDataInfo.TIMEZONE,
            DeviceDataInfo.NETWORK_TYPE,
            DeviceDataInfo.SCREEN,
            DeviceDataInfo.USER_AGENT
        );
    }
}
