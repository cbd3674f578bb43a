/*
 * Checks the radio service against loopback media. Each test gets its own server and a service
 * that is created but never given a start command. Its receiver records each event as its type
 * plus any status string, and also keeps every parameter Bundle, nulls included, in a parallel
 * list so an event's details can be read by index. The tests cover playing a stream, the
 * notification and its stop button, and the failure path from a missing stream to the service
 * stopping itself.
 */
package com.veltaria.services.radioplayerv2;

import static com.veltaria.LoopbackMedia.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.veltaria.LoopbackMedia;
import com.veltaria.services.radioplayerv2.RadioPlayerV2Service.PlaybackState;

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
public class RadioPlayerV2ServiceTest {
    private final LoopbackMedia media = new LoopbackMedia();
    private final List<String> events = new ArrayList<>();
    private final List<Bundle> params = new ArrayList<>();
    private ServiceController<RadioPlayerV2Service> controller;
    private RadioPlayerV2Service service;

    public RadioPlayerV2ServiceTest() throws Exception {
    }

    @Before
    public void setUp() {
        controller = Robolectric.buildService(RadioPlayerV2Service.class).create();
        service = controller.get();
        new RadioPlayerV2BroadcastReceiver((type, data) -> {
            // A Bundle with no status, such as an ERROR's, or a null Bundle records the bare type.
            events.add(type + (data == null || data.getString("status") == null ? "" : " " + data.getString("status")));
            params.add(data);
        }, service).register();
    }

    @After
    public void tearDown() {
        media.close();
    }

    @Test
    public void playsTheFirstStreamAndIgnoresASecond() throws Exception {
        service.setupPlayer(media.url("/live.wav"));
        service.play();
        // Loading runs on the stub player's thread; waiting past LOADING lets its ready result
        // reach the service.
        idleUntil(() -> service.getPlaybackState() != PlaybackState.LOADING);
        assertEquals(PlaybackState.PLAYING, service.getPlaybackState());

        // A second setupPlayer while playing is expected to leave the first stream playing, even
        // though /missing.mp3 could not load.
        service.setupPlayer(media.url("/missing.mp3"));
        assertTrue(service.isPlaying());
    }

    @Test
    public void notificationShowsTheInfoAndItsStopEndsTheService() throws Exception {
        NowPlayingInfo info = new NowPlayingInfo();
        info.title = "Cancion";
        info.subtitle = "Artista";
        info.artworkUrl = media.url("/art.png");
        // Setting the info alone, with no stream set up, is expected to post the foreground
        // notification.
        service.setNowPlayingInfo(info);
        assertEquals(RadioPlayerV2Notification.ID, shadowOf(service).getLastForegroundNotificationId());
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Cancion", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Artista", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Detener", shown.actions[0].title);
        Object session = shown.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION);
        assertNotNull(session);
        // Posting the same info again is expected to keep the media session token in the rebuilt
        // notification.
        service.setNowPlayingInfo(info);
        assertEquals(session, shadowOf(service).getLastForegroundNotification().extras
                .getParcelable(Notification.EXTRA_MEDIA_SESSION));

        shown.actions[0].actionIntent.send();
        // Robolectric only records the start that send() made, so the intent is handed to the
        // service here and the looper idled before the stop is checked.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        controller.withIntent(started).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Stopping with no stream ever set up is expected to broadcast WANT_TO_DIE and nothing
        // else.
        assertEquals("[WANT_TO_DIE]", events.toString());
    }

    @Test
    public void stateChangesThenAnErrorWithDetailsThenWantToDieReachTheListener() throws Exception {
        service.setupPlayer(media.url("/missing.mp3"));
        // The whole failure path is four events, so waiting for all four also covers the service
        // stopping itself.
        idleUntil(() -> events.size() >= 4);

        assertArrayEquals(new String[] {"PLAYBACK_STATE_CHANGED LOADING", "PLAYBACK_STATE_CHANGED STOPPED",
                "ERROR", "WANT_TO_DIE"}, events.toArray());
        // Index 2 is the ERROR event; its details string is expected to name the failing URL.
        assertTrue(params.get(2).getString("details").contains(media.url("/missing.mp3")));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
