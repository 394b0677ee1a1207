// Stand-in for the Taku ad SDK, which no registry here serves: only what TakuAdsPlugin and AdPrivacySettings call.
package com.anythink.core.api;

/** Names of the device fields that ATSDK.deniedUploadDeviceInfo takes. */
public final class DeviceDataInfo {
    public static final String MAC = "mac";
    public static final String IMEI = "imei";
    public static final String GAID = "gaid";
    public static final String INSTALLER = "installer";
    public static final String MCC = "mcc";
    public static final String MNC = "mnc";
    public static final String BRAND = "brand";
    public static final String LANGUAGE = "language";
    public static final String TIMEZONE = "timezone";
    public static final String NETWORK_TYPE = "network_type";
    public static final String SCREEN = "screen";
    public static final String USER_AGENT = "user_agent";

    private DeviceDataInfo() {}
}
