/*
 * Checks that an event emitted by PlayService reaches the listener of a registered
 * RadioPlayerBroadcastReceiver exactly once, carrying the very Parcelable it was sent with.
 */
package com.veltaria.services.radioplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;

import com.veltaria.services.PlayService;
import com.veltaria.services.radioplayer.RadioPlayerEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadioPlayerBroadcastReceiverTest {
    @Test
    public void thePlayServiceEventsWithTheirParametersReachTheListener() {
        PlayService service = Robolectric.buildService(PlayService.class).create().get();
        List<Object[]> received = new ArrayList<>();
        new RadioPlayerBroadcastReceiver((evento, parametros) -> received.add(new Object[] {evento, parametros}),
                service).register();
        Bundle status = new Bundle();
        status.putString("status", "PLAYING");

        service.emit(RadioPlayerEvent.PLAYBACK_STATE_CHANGED, new Parcelable[] {status});
        // Local broadcasts are delivered through the main looper, so nothing arrives before this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals(RadioPlayerEvent.PLAYBACK_STATE_CHANGED, received.get(0)[0]);
        // assertSame holds because a local broadcast stays in this process, so the Bundle is
        // neither parceled nor copied on the way.
        assertSame(status, ((Parcelable[]) received.get(0)[1])[0]);
    }
}
