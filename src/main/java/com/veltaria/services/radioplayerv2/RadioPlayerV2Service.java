/*
 * Plays the radio stream in an ExoPlayer for the lifetime of the service and reports its state
 * through local broadcasts on BROADCAST_EVENT_CHANNEL. Clients bind to reach the instance, call
 * setupPlayer() once with the stream URL, then play() and setNowPlayingInfo(), which shows the
 * foreground notification. The notification's stop button returns through onStartCommand; stopping
 * or a player error ends in destroy(), which announces WANT_TO_DIE before stopSelf(), and
 * onDestroy() then releases the player and the media session.
 */
package com.veltaria.services.radioplayerv2;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

/*
 Servicio para manejar la radio y la notificación en segundo plano.
 Los cambios de estado se emiten como eventos para que el frontend indique qué hacer.
*/
public class RadioPlayerV2Service extends Service implements Player.EventListener {
    private final static String TAG = RadioPlayerV2Service.class.getSimpleName();
    private final IBinder binder = new Binder();
    /**
     * Set by the first setupPlayer() call, so later calls keep the first URL and never prepare the
     * player again.
     */
    private Boolean initialized = false;
    public static final String BROADCAST_EVENT_CHANNEL = "RADIOPLAYERV2_EVENT_CHANNEL";
    public static final String EVENT_TYPE = "EVENT_TYPE";
    public static final String EVENT_PARAMS = "EVENT_PARAMS";

    private SimpleExoPlayer player;
    private RadioPlayerV2Notification notification;

    // Devolvemos el componente binder
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        this.player = ExoPlayerFactory.newSimpleInstance(this,
                new DefaultRenderersFactory(this),
                new DefaultTrackSelector(),
                new DefaultLoadControl());
        this.player.setAudioAttributes(
                new AudioAttributes.Builder()
                        .setContentType(C.CONTENT_TYPE_MUSIC)
                        .setUsage(C.USAGE_MEDIA)
                        .build());
        // With the service as its own listener, every state change and error reaches
        // onPlayerStateChanged and onPlayerError.
        this.player.addListener(this);

        this.notification = new RadioPlayerV2Notification(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if(intent != null && intent.getAction() != null) {
            Log.i(TAG, intent.getAction());
            switch (intent.getAction()) {
                case RadioPlayerV2Notification.ACTION_PLAY:
                    this.play();
                    break;
                case RadioPlayerV2Notification.ACTION_STOP:
                    this.destroy();
                    break;
                default:
                    break;
            }
        }
        // If the process is killed, the system does not restart the service by itself; the app
        // must start or bind it again.
        return START_NOT_STICKY;
    }

    // Eventos
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Bundle data = new Bundle();
        data.putString("details", error.toString());
        // ERROR goes out first and destroy() then sends WANT_TO_DIE, so listeners see both events
        // in that order.
        emit(EventType.ERROR, data);
        this.destroy();
    }
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Bundle data = new Bundle();
        // The callback arguments are not used; the state is recomputed, so a ready player with
        // playWhenReady false is reported as STOPPED.
        data.putString("status", getPlaybackState().name());
        emit(EventType.PLAYBACK_STATE_CHANGED, data);
    }

    // Al terminar el servicio
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        this.player.removeListener(this);
        this.player.release();
        this.player = null;
        this.notification.release();
        this.notification = null;
    }

    public void destroy() {
        this.emit(EventType.WANT_TO_DIE, null);
        // While clients remain bound, stopSelf() does not destroy the service until they unbind.
        this.stopSelf();
    }

    // Emitir eventos
    public void emit(EventType eventType, Bundle data) {
        Intent intent = new Intent(RadioPlayerV2Service.BROADCAST_EVENT_CHANNEL);
        intent.putExtra(RadioPlayerV2Service.EVENT_TYPE, eventType);
        if(data != null) {
            intent.putExtra(RadioPlayerV2Service.EVENT_PARAMS, data);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Comandos
    public void play() {
        // A buffering player is not PLAYING, so playWhenReady is set again, which changes nothing;
        // before setupPlayer() the player is idle and sound starts only after it is prepared.
        if(isPlaying()) {
            return;
        }
        this.player.setPlayWhenReady(true);
    }

    public void setNowPlayingInfo(NowPlayingInfo info) {
        this.notification.show(info);
    }
    public void setupPlayer(String url) {
        if(this.initialized) {
            return;
        }
        this.initialized = true;
        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory("samplemedia-radioplayerv2");
        ExtractorMediaSource source = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url));
        this.player.prepare(source, true, false);
    }

    // Getters
    public boolean isPlaying() {
        return this.getPlaybackState().equals(PlaybackState.PLAYING);
    }

    public PlaybackState getPlaybackState() {
        // For example, STATE_READY with playWhenReady true gives PLAYING, STATE_READY paused gives
        // STOPPED, STATE_BUFFERING gives LOADING, and idle or ended give STOPPED.
        switch (this.player.getPlaybackState()) {
            case Player.STATE_READY:
                return this.player.getPlayWhenReady() ? PlaybackState.PLAYING : PlaybackState.STOPPED;
            case Player.STATE_BUFFERING:
                return PlaybackState.LOADING;
            case Player.STATE_IDLE:
            case Player.STATE_ENDED:
                return PlaybackState.STOPPED;
            default:
                return PlaybackState.UNKNOWN;
        }
    }

    public class Binder extends android.os.Binder {
        /**
         * Package-private, so only code in this package can obtain the service instance from the
         * binder.
         */
        RadioPlayerV2Service getService() {
            return RadioPlayerV2Service.this;
        }
    }

    public enum PlaybackState {
        LOADING,
        PLAYING,
        STOPPED,
        UNKNOWN
    }
    public enum EventType {
        PLAYBACK_STATE_CHANGED,
        WANT_TO_DIE,
        ERROR
    }
}
