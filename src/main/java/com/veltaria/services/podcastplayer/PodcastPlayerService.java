/*
 * Plays one audio track at a time with ExoPlayer inside an in-process Android service. Bound
 * clients call setTrack to prepare a stream and play, pause or togglePlay to control it. The
 * notification buttons come back as start intents with an action, handled in onStartCommand. On
 * each player state change the service maps the state to a PlaybackState, broadcasts it within the
 * app and redraws the foreground notification. player and notification exist only from onCreate to
 * onDestroy.
 */
package com.veltaria.services.podcastplayer;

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

public class PodcastPlayerService extends Service implements Player.EventListener {
    public static final String BROADCAST_EVENT_CHANNEL = "PODCASTPLAYER_EVENT_CHANNEL";
    public static final String EVENT_TYPE = "EVENT_TYPE";
    public static final String EVENT_PARAMS = "EVENT_PARAMS";
    private static final String TAG = PodcastPlayerService.class.getSimpleName();
    /**
     * getService hands clients the service object itself, so binding only works within the same
     * process.
     */
    private final IBinder binder = new Binder();

    private SimpleExoPlayer player;
    /**
     * Set by setTrack and passed to the notification on every player state change.
     */
    public Track currentTrack;

    private PodcastNotification notification;

    public class Binder extends android.os.Binder {
        PodcastPlayerService getService() {
            return PodcastPlayerService.this;
        }
    }
    // ciclos de vida
    @Override
    public IBinder onBind(Intent intent) { return this.binder; }
    @Override
    public void onCreate() {
        super.onCreate();
        // Creates one player for the whole life of the service, with audio attributes that mark it
        // as music media playback.
        Log.i(TAG, "onCreate");
        // creamos el player
        player = ExoPlayerFactory.newSimpleInstance(
                this,
                new DefaultRenderersFactory(this),
                new DefaultTrackSelector(), new DefaultLoadControl()
        );
        // ajustamos los atributos del audio
        this.player.setAudioAttributes(
                new AudioAttributes.Builder()
                        .setContentType(C.CONTENT_TYPE_MUSIC)
                        .setUsage(C.USAGE_MEDIA)
                        .build()
        );
        // ponemos un listener
        this.player.addListener(this);
        // iniciamos el manager de notificaciones
        this.notification = new PodcastNotification(this);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Intents without an action are ignored; START_NOT_STICKY means the system does not
        // restart the service after killing it.
        if (intent != null && intent.getAction() != null) {
            Log.i(TAG, intent.getAction());
            switch (intent.getAction()) {
                case PodcastNotification.ACTION_PLAY:
                    this.play();
                    break;
                case PodcastNotification.ACTION_PAUSE:
                    this.pause();
                    break;
                case PodcastNotification.ACTION_STOP:
                    this.destroy();
                    break;
            }
        }
        return Service.START_NOT_STICKY;
    }
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Only a status of ERROR is broadcast here, and the notification is left as it was.
        Bundle bundle = new Bundle();
        bundle.putString("status", PlaybackState.ERROR.name());
        this.emit(PodcastPlayerService.EventType.PLAYBACK_STATE_CHANGED, bundle);
    }
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Bundle bundle = new Bundle();
        // The callback arguments are ignored and the state is read again, so listeners see the
        // same value that getPlaybackState returns. LOADING counts as playing, so the notification
        // shows pause while the stream buffers.
        PlaybackState ps = this.getPlaybackState();
        bundle.putString("status", ps.name());
        this.emit(EventType.PLAYBACK_STATE_CHANGED, bundle);
        this.notification.show(this.currentTrack, ps == PlaybackState.PLAYING ||
                ps == PlaybackState.LOADING);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // The listener is removed before the player is released, so no late state change reaches
        // the notification after its session is released.
        this.pause();
        this.player.removeListener(this);
        this.player.release();
        this.player = null;
        this.currentTrack = null;
        this.notification.release();
        this.notification = null;
    }

    /*
    #########################################################################
    EVENTOS emitidos desde el servicio del audio
     */
    // Reproductor
    public void seekTo(int secs) {
        // Converts seconds to the player's milliseconds, for example 90 becomes 90000.
        this.player.seekTo(secs * 1000);
    }
    // avisa a los receptores y detiene el servicio
    public void destroy() {
        // The broadcast goes out before stopSelf, so receivers learn of the shutdown before
        // onDestroy runs; it carries no parameter bundle.
        this.emit(EventType.WANT_TO_DIE, null);
        stopSelf();
    }
    public void emit(EventType type, Bundle params) {
        Intent intent = new Intent(PodcastPlayerService.BROADCAST_EVENT_CHANNEL);
        // EventType is an enum, so it travels as a Serializable extra that the receiver casts
        // back.
        intent.putExtra(PodcastPlayerService.EVENT_TYPE, type);
        if(params != null) intent.putExtra(PodcastPlayerService.EVENT_PARAMS, params);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    /*
    ##################################################################################
    METODOS DE AUDIO
     */
    public void play() {
        // Setting playWhenReady starts playback once the player is ready; while it buffers, the
        // state stays LOADING.
        if(this.isPlaying()) return;
        this.player.setPlayWhenReady(true);
    }
    public void pause() {
        this.player.setPlayWhenReady(false);
    }
    public void togglePlay() {
        if(this.isPlaying()) { this.pause(); }
        else { this.play(); }
    }
    /*
    ###################################################################################
    TRACK PLAYER
     */
    public void setTrack(Track track) {
        // Setting a track whose id equals the current one with == does nothing, so the stream is
        // not prepared again and its position is kept.
        if(this.currentTrack != null && this.currentTrack.id == track.id) return;
        this.currentTrack = track;
        this.setupPlayer();
        // reiniciamo el audio
        if(this.player.getPlayWhenReady()) {
            this.pause();
            this.play();
        }
    }
    private void setupPlayer() {
        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory("emediapp-podcastplayer");
        ExtractorMediaSource mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(this.currentTrack.audioUrl));
        // resetPosition is true and resetState is false; the seek that follows then moves to the
        // track's start time, given in seconds.
        this.player.prepare(mediaSource, true, false);
        this.seekTo(this.currentTrack.initialTime);
    }
    /*
    ###################################################################################
    METODOS PARA APLICACION
     */
    public boolean isPlaying() {
        return this.getPlaybackState().equals(PlaybackState.PLAYING);
    }
    public long getDuration() {
        // TIME_UNSET is returned when there is no player; otherwise milliseconds are cut down to
        // whole seconds, for example 125900 becomes 125.
        if(this.player == null) return C.TIME_UNSET;
        return this.player.getDuration() / 1000;
    }
    public long getCurrentTime() {
        if(this.player == null) return C.TIME_UNSET;
        return this.player.getCurrentPosition() / 1000;
    }
    public  PodcastPlayerService.PlaybackState getPlaybackState() {
        // IDLE and ENDED both count as PAUSED, and READY splits on playWhenReady. This method
        // never returns ERROR or READY; ERROR comes only from onPlayerError.
        int ps = player.getPlaybackState();
        switch (ps) {
            case Player.STATE_IDLE:
            case Player.STATE_ENDED:
                return PodcastPlayerService.PlaybackState.PAUSED;
            case Player.STATE_BUFFERING:
                return PodcastPlayerService.PlaybackState.LOADING;
            case Player.STATE_READY:
                return (player.getPlayWhenReady()) ?
                        PodcastPlayerService.PlaybackState.PLAYING :
                        PodcastPlayerService.PlaybackState.PAUSED;
            default:
                return PodcastPlayerService.PlaybackState.UNKNOWN;
        }
    }
    /*
    ***************************************************************************************
    ENUMERADORES
    * Enums that represents the state of the component.
    */
    public enum PlaybackState {
        LOADING,
        PLAYING,
        ERROR,
        PAUSED,
        READY,
        UNKNOWN,
    }
    /*
    * Enums that represents the events emitted
    * */
    public enum EventType {
        /**
         * Carries a "status" string holding a PlaybackState name.
         */
        PLAYBACK_STATE_CHANGED,
        /**
         * Sent with no parameters just before the service stops itself.
         */
        WANT_TO_DIE,
    }
}
