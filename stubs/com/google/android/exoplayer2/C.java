// Stand-in for ExoPlayer 2, which no registry here serves (see README): only what the app calls.
package com.google.android.exoplayer2;

public final class C {
    /** A duration that is not known, such as a live stream's. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int CONTENT_TYPE_MUSIC = android.media.AudioAttributes.CONTENT_TYPE_MUSIC;
    public static final int USAGE_MEDIA = android.media.AudioAttributes.USAGE_MEDIA;
}
