// Stand-in for the TapTap SDK, which no registry here serves: only what TapTapPlugin calls.
package com.taptap.sdk.core;

public class TapTapEventOptions {
    final String channel;
    final boolean enabled;

    private TapTapEventOptions(String channel, boolean enabled) {
        this.channel = channel;
        this.enabled = enabled;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String channel = "";
        private boolean enabled;

        public Builder channel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder enableTapTapEvent(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public TapTapEventOptions build() {
            return new TapTapEventOptions(channel, enabled);
        }
    }
}
