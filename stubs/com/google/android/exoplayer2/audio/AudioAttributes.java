// Stand-in for ExoPlayer 2, which no registry here serves (see README): only what the app calls.
package com.google.android.exoplayer2.audio;

/** Nothing is played through a device here, so the attributes route nothing. */
public final class AudioAttributes {
    public static final class Builder {
        public Builder setContentType(int contentType) {
            return this;
        }

        public Builder setUsage(int usage) {
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes();
        }
    }
}
