/*
 * Checks the podcast service against loopback media, listening to it through its broadcast
 * receiver. Each test gets a fresh server from the field initializer, which is why the constructor
 * declares Exception, and a service that is created but never given a start command; tearDown
 * stops the server. The receiver records each event as its type plus any status string. setTrack
 * builds a track starting at 1 s and waits for loading to end, tap hands a notification button's
 * start intent back to the service, and notification checks the foreground notification's ID
 * before returning it.
 */
package com.veltaria.services.podcastplayer;

import static com.veltaria.LoopbackMedia.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.veltaria.LoopbackMedia;
import com.veltaria.MainActivity;
import com.veltaria.services.podcastplayer.PodcastPlayerService.PlaybackState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PodcastPlayerServiceTest {
    private final LoopbackMedia media = new LoopbackMedia();
    private final List<String> events = new ArrayList<>();
    private ServiceController<PodcastPlayerService> controller;
    private PodcastPlayerService service;
    private PodcastPlayerBroadcastReceiver receiver;

    public PodcastPlayerServiceTest() throws Exception {
    }

    @Before
    public void setUp() {
        controller = Robolectric.buildService(PodcastPlayerService.class).create();
        service = controller.get();
        receiver = new PodcastPlayerBroadcastReceiver(
                (type, params) -> events.add(type + (params == null ? "" : " " + params.getString("status"))),
                service);
        receiver.register();
    }

    @After
    public void tearDown() {
        media.close();
    }

    private void setTrack(int id, String path) throws InterruptedException {
        Track track = new Track();
        track.id = id;
        track.title = "Episodio " + id;
        track.subtitle = "Programa";
        track.artworkUrl = media.url("/art.png");
        track.audioUrl = media.url(path);
        track.initialTime = 1;
        service.setTrack(track);
        // Waiting here means every test sees the state after loading; the wait fails after five
        // seconds if loading never ends.
        idleUntil(() -> service.getPlaybackState() != PlaybackState.LOADING);
    }

    // Sends a notification button's intent, then hands the service intent it started to the
    // service, as Android does.
    private void tap(PendingIntent intent) throws Exception {
        intent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Start id 1 serves for each tap, since the controller was only created and never started.
        controller.withIntent(started).startCommand(0, 1);
    }

    private Notification notification() {
        assertEquals(PodcastNotification.ID, shadowOf(service).getLastForegroundNotificationId());
        return shadowOf(service).getLastForegroundNotification();
    }

    @Test
    public void playsPausesTogglesAndSeeksAServedTrack() throws Exception {
        setTrack(1, "/episode.wav");
        // Loading alone is expected to leave the track paused, at its 1 s initial time, with the
        // tone's 3 s duration.
        assertEquals(PlaybackState.PAUSED, service.getPlaybackState());
        assertEquals(LoopbackMedia.SECONDS, service.getDuration());
        assertEquals(1, service.getCurrentTime());

        service.play();
        assertEquals(PlaybackState.PLAYING, service.getPlaybackState());
        // 1.5 s of looper time from position 1 s gives 2.5 s, read as 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(2, service.getCurrentTime());
        service.pause();
        assertEquals(PlaybackState.PAUSED, service.getPlaybackState());
        service.togglePlay();
        assertEquals(PlaybackState.PLAYING, service.getPlaybackState());
        service.togglePlay();
        assertEquals(PlaybackState.PAUSED, service.getPlaybackState());

        // Playing from 0 for 10 s runs past the end; the stub player clamps the position to the 3
        // s duration.
        service.seekTo(0);
        service.play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(LoopbackMedia.SECONDS, service.getCurrentTime());
        service.seekTo(1);
        // Setting a track with the same id again is expected to keep the current track and
        // position: the 1 s seek still holds and the URL stays /episode.wav.
        setTrack(1, "/other.wav");
        assertEquals(1, service.getCurrentTime());
        assertEquals(media.url("/episode.wav"), service.currentTrack.audioUrl);
    }

    @Test
    public void notificationShowsTheTrackAndItsButtonsActOnTheService() throws Exception {
        setTrack(1, "/episode.wav");
        service.play();
        Notification shown = notification();
        assertEquals("Episodio 1", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Programa", shown.extras.getString(Notification.EXTRA_TEXT));
        // The button order matters, because the taps here and in AppExample press buttons by
        // index.
        assertEquals("Detener", shown.actions[0].title);
        assertEquals("Pausar", shown.actions[1].title);
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // The artwork is applied after the notification is posted, so this waits until it shows.
        idleUntil(() -> notification().getLargeIcon() != null);

        // The tap goes through the button's PendingIntent instead of calling pause, and the
        // button's title is expected to flip to Reproducir.
        tap(shown.actions[1].actionIntent);
        assertEquals(PlaybackState.PAUSED, service.getPlaybackState());
        assertEquals("Reproducir", notification().actions[1].title);
        // The media session token is expected to stay the same across notification rebuilds.
        Object session = shown.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION);
        assertNotNull(session);
        assertEquals(session, notification().extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        tap(notification().actions[1].actionIntent);
        assertEquals(PlaybackState.PLAYING, service.getPlaybackState());
        tap(notification().actions[0].actionIntent);
        // Stop is expected to make the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void everyStateChangeTheErrorAndTheStopReachTheListener() throws Exception {
        setTrack(1, "/episode.wav");
        service.play();
        // /missing.mp3 is answered with 404; the stub player turns the failed open into STATE_IDLE
        // and an onPlayerError call.
        setTrack(2, "/missing.mp3");
        // destroy runs while the receiver is still registered, and the idle delivers whatever it
        // broadcast.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Anything the listener hears after unregister would land in the list below, which holds a
        // single WANT_TO_DIE.
        receiver.unregister();
        service.emit(PodcastPlayerService.EventType.WANT_TO_DIE, null);
        shadowOf(Looper.getMainLooper()).idle();

        // The second setTrack is expected to pass through LOADING three times, then PAUSED, then
        // ERROR.
        assertArrayEquals(new String[] {
                "PLAYBACK_STATE_CHANGED LOADING", "PLAYBACK_STATE_CHANGED PAUSED",
                "PLAYBACK_STATE_CHANGED PLAYING",
                "PLAYBACK_STATE_CHANGED LOADING", "PLAYBACK_STATE_CHANGED LOADING",
                "PLAYBACK_STATE_CHANGED LOADING", "PLAYBACK_STATE_CHANGED PAUSED",
                "PLAYBACK_STATE_CHANGED ERROR", "WANT_TO_DIE"}, events.toArray());
    }
}
