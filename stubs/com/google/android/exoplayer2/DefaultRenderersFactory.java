// Stand-in for ExoPlayer 2, which no registry here serves (see README): only what the app calls.
package com.google.android.exoplayer2;

import android.content.Context;

/** No renderer runs here: there is no audio device to render to. */
public class DefaultRenderersFactory {
    public DefaultRenderersFactory(Context context) {
    }
}
