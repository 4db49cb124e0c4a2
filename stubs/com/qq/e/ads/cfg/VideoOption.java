// Stand-in for the GDT ad SDK's VideoOption (the ad service is not rebuilt): called members only.
package com.qq.e.ads.cfg;

public class VideoOption {
    public static class Builder {
        /**
         * Setters here drop values the GDT builder keeps.
         */
        public Builder setAutoPlayMuted(boolean muted) {
            return this;
        }

        public Builder setAutoPlayPolicy(int policy) {
            return this;
        }

        public Builder setDetailPageMuted(boolean muted) {
            return this;
        }

        public VideoOption build() {
            return new VideoOption();
        }
    }
}
