// Stand-in for the Taku ad SDK, which no registry here serves: only what TakuAdsPlugin and AdPrivacySettings call.
package com.anythink.core.api;

/** Per-network settings; the plugin passes none. */
public class ATNetworkConfig {
}
