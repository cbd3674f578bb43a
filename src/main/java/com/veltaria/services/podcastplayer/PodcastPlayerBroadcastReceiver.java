/*
 * Forwards the events that the player service broadcasts within the app to a listener. register
 * subscribes this receiver to the service's event action through LocalBroadcastManager, and
 * unregister removes it, so events arrive only between those two calls. onReceive unpacks the
 * event type and the parameter bundle and hands both to the listener.
 */
package com.veltaria.services.podcastplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PodcastPlayerBroadcastReceiver extends BroadcastReceiver {
    private IPodcastPlayerServiceListener listener;
    /**
     * Kept for looking up the LocalBroadcastManager in register and unregister; onReceive does not
     * use it.
     */
    private Context context;

    public PodcastPlayerBroadcastReceiver(IPodcastPlayerServiceListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PodcastPlayerService.EventType type =
                (PodcastPlayerService.EventType) intent.getExtras().get(PodcastPlayerService.EVENT_TYPE);

        // Null when the service emitted without parameters, as it does for WANT_TO_DIE.
        Bundle params = intent.getExtras().getBundle(PodcastPlayerService.EVENT_PARAMS);

        this.listener.onPodcastPlayerServiceEvent(type, params);
    }

    public void register() {
        IntentFilter intentFilter = new IntentFilter(PodcastPlayerService.BROADCAST_EVENT_CHANNEL);
        LocalBroadcastManager lb = LocalBroadcastManager.getInstance(this.context);
        lb.registerReceiver(this, intentFilter);
    }

    public void unregister() {
        LocalBroadcastManager lb = LocalBroadcastManager.getInstance(this.context);
        lb.unregisterReceiver(this);
    }
}
