/*
 * Launches the activity, then drives the podcast service and then the radio service in turn
 * against one loopback media server that both share and that the try block closes at the end. For
 * each service it creates and starts it, registers a receiver whose listener prints every event,
 * feeds it media URLs, and waits on the main looper until loading ends. It then prints the
 * foreground notification and presses its buttons through tap. Robolectric runs the main looper
 * only when told to, so every wait idles that looper, and tap hands each button's start intent
 * back to the service as a start command.
 */
package com.veltaria;

import static com.veltaria.LoopbackMedia.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.veltaria.services.podcastplayer.PodcastPlayerBroadcastReceiver;
import com.veltaria.services.podcastplayer.PodcastPlayerService;
import com.veltaria.services.podcastplayer.Track;
import com.veltaria.services.radioplayerv2.NowPlayingInfo;
import com.veltaria.services.radioplayerv2.RadioPlayerV2BroadcastReceiver;
import com.veltaria.services.radioplayerv2.RadioPlayerV2Service;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app under Robolectric, which stands for Android, and does in short what its React
 * Native layer does: calls the services' public methods and listens to their events, on media
 * served from loopback. Not a test: the README's start command runs it and it prints what happens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    @Test
    public void run() throws Exception {
        // The server has to outlive both sequences, because audio and artwork are fetched from it
        // while they run; try-with-resources stops it even when a step throws.
        try (LoopbackMedia media = new LoopbackMedia()) {
            Robolectric.buildActivity(MainActivity.class).setup();
            System.out.println("MainActivity launched");
            podcast(media);
            radio(media);
        }
    }

    private void podcast(LoopbackMedia media) throws Exception {
        // create() then startCommand(0, 1) runs onCreate and onStartCommand with flags 0 and start
        // id 1; tap later delivers start id 2.
        ServiceController<PodcastPlayerService> controller =
                Robolectric.buildService(PodcastPlayerService.class).create().startCommand(0, 1);
        PodcastPlayerService service = controller.get();
        new PodcastPlayerBroadcastReceiver((type, params) -> System.out.println("  podcast event " + type + " " + params),
                service).register();
        Track track = new Track();
        track.id = 7;
        track.title = "Episodio 7";
        track.subtitle = "Ciencia al dia";
        track.artworkUrl = media.url("/artwork.png");
        track.audioUrl = media.url("/episode.wav");
        // Playback should begin one second into the three-second tone that LoopbackMedia serves.
        track.initialTime = 1;
        System.out.println("podcast: setTrack " + track.audioUrl + " from 1 s, then play");
        service.setTrack(track);
        service.play();
        // Loading runs on another thread and posts its result to the main looper, so the state can
        // leave LOADING only while idleUntil idles that looper.
        idleUntil(() -> service.getPlaybackState() != PodcastPlayerService.PlaybackState.LOADING);
        // Advancing the looper clock 1.5 s from the 1 s start gives a 2.5 s position, which the
        // service test expects getCurrentTime to report as 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        System.out.println("podcast: " + service.getPlaybackState() + " at " + service.getCurrentTime()
                + " s of " + service.getDuration() + " s");
        // The artwork is applied to the notification after it is first posted, so this waits for
        // the large icon before printing.
        idleUntil(() -> shadowOf(service).getLastForegroundNotification().getLargeIcon() != null);
        print(service);
        // Action 1 is the play/pause button and action 0 the stop button, the order the service
        // test checks by title.
        tap(controller, 1, "Play/Pause");
        System.out.println("podcast: " + service.getPlaybackState());
        print(service);
        // Stop is expected to make the service stop itself, which tap then answers by destroying
        // it.
        tap(controller, 0, "Stop");
    }

    private void radio(LoopbackMedia media) throws Exception {
        ServiceController<RadioPlayerV2Service> controller =
                Robolectric.buildService(RadioPlayerV2Service.class).create().startCommand(0, 1);
        RadioPlayerV2Service service = controller.get();
        new RadioPlayerV2BroadcastReceiver((type, params) -> System.out.println("  radio event " + type + " " + params),
                service).register();
        System.out.println("radio: setupPlayer " + media.url("/stream.wav") + ", then play");
        service.setupPlayer(media.url("/stream.wav"));
        service.play();
        // This only waits for loading to end before printing the state; a live stream has no
        // duration to report.
        idleUntil(() -> service.getPlaybackState() != RadioPlayerV2Service.PlaybackState.LOADING);
        System.out.println("radio: " + service.getPlaybackState());
        NowPlayingInfo info = new NowPlayingInfo();
        info.title = "Noticias de la manana";
        info.subtitle = "Radio Veltaria";
        info.artworkUrl = media.url("/artwork.png");
        // The notification is printed without waiting for artwork, so its line may lack the ",
        // with artwork" note.
        service.setNowPlayingInfo(info);
        print(service);
        tap(controller, 0, "Stop");
    }

    /**
     * Prints title and text, each action title in brackets, and notes the artwork only when the
     * large icon is set.
     */
    private static void print(Service service) {
        Notification shown = shadowOf(service).getLastForegroundNotification();
        StringBuilder actions = new StringBuilder();
        for (Notification.Action action : shown.actions) actions.append(" [").append(action.title).append("]");
        System.out.println("  notification: " + shown.extras.getString(Notification.EXTRA_TITLE) + " / "
                + shown.extras.getString(Notification.EXTRA_TEXT) + actions
                + (shown.getLargeIcon() == null ? "" : ", with artwork"));
    }

    // Sends a notification button's intent as a tap does; Android hands the service intent that it
    // starts to the service, and destroys the service once it stops itself.
    private static void tap(ServiceController<? extends Service> controller, int action, String name)
            throws PendingIntent.CanceledException {
        System.out.println("tap " + name);
        shadowOf(controller.get()).getLastForegroundNotification().actions[action].actionIntent.send();
        // getNextStartedService removes and returns the oldest recorded start, which is the one
        // send() just made.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Start id 2 follows the id 1 used when the service was first started.
        controller.withIntent(started).startCommand(0, 2);
        // Idling runs whatever the command posted to the main looper before isStoppedBySelf is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        if (shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            System.out.println("  service destroyed");
        }
    }
}
