// Stand-in for ExoPlayer 2, which no registry here serves (see README): only what the app calls.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Opens the media on a thread of its own and keeps the playback state and a position that the
 * clock moves while it plays; no sound is made. Listeners hear every change on the main looper.
 */
public class SimpleExoPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private int state = Player.STATE_IDLE;
    private boolean playWhenReady;
    private long duration = C.TIME_UNSET;
    // the position at clockBase, the SystemClock time when it was last set
    private long position;
    private long clockBase;
    // counts prepare and release calls, so an opening that an older call started is dropped
    private int preparation;

    SimpleExoPlayer() {
    }

    /**
     * Ignored in this stub; ExoPlayer applies the attributes to its audio output.
     */
    public void setAudioAttributes(AudioAttributes audioAttributes) {
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    public void prepare(final ExtractorMediaSource source, boolean resetPosition, boolean resetState) {
        if (resetPosition) seekTo(0);
        duration = C.TIME_UNSET;
        final int id = ++preparation;
        update(Player.STATE_BUFFERING, playWhenReady);
        new Thread(() -> {
            try {
                long length = source.open();
                handler.post(() -> {
                    if (id != preparation) return;
                    duration = length;
                    update(Player.STATE_READY, playWhenReady);
                });
            } catch (IOException e) {
                handler.post(() -> {
                    if (id != preparation) return;
                    update(Player.STATE_IDLE, playWhenReady);
                    for (Player.EventListener listener : listeners) {
                        listener.onPlayerError(new ExoPlaybackException(e));
                    }
                });
            }
        }).start();
    }

    public void release() {
        preparation++;
        listeners.clear();
        state = Player.STATE_IDLE;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        update(state, playWhenReady);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public long getCurrentPosition() {
        long now = position;
        if (state == Player.STATE_READY && playWhenReady) now += SystemClock.elapsedRealtime() - clockBase;
        return duration == C.TIME_UNSET ? now : Math.min(now, duration);
    }

    public void seekTo(long positionMs) {
        position = positionMs;
        clockBase = SystemClock.elapsedRealtime();
    }

    private void update(int state, boolean playWhenReady) {
        if (state == this.state && playWhenReady == this.playWhenReady) return;
        seekTo(getCurrentPosition());
        this.state = state;
        this.playWhenReady = playWhenReady;
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
