// Stand-in for ExoPlayer 2, which no registry here serves (see README): only what the app calls.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {
    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultRenderersFactory renderersFactory,
            DefaultTrackSelector trackSelector, DefaultLoadControl loadControl) {
        // All arguments are ignored here, unlike in ExoPlayer.
        return new SimpleExoPlayer();
    }
}
