/*
 * Relays local broadcasts sent on the PlayService event channel to one
 * IRadioPlayerServiceListener, unpacking an event value and an array of parcelable parameters from
 * each intent. register() must run before events can arrive, and unregister() should pair with it,
 * because LocalBroadcastManager keeps the receiver referenced until it is removed.
 */
package com.veltaria.services.radioplayer.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veltaria.services.PlayService;
import com.veltaria.services.radioplayer.RadioPlayerEvent;

public class RadioPlayerBroadcastReceiver extends BroadcastReceiver {
    private Context context;
    private IRadioPlayerServiceListener listener;
    public RadioPlayerBroadcastReceiver(IRadioPlayerServiceListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // Either extra may be absent from the intent; the listener then gets null for it and
        // nothing is raised here.
        RadioPlayerEvent evento = (RadioPlayerEvent) intent.getSerializableExtra("evento");
        Parcelable[] parametros = intent.getParcelableArrayExtra("parametrosEvento");
        this.listener.onEventoRecibido(evento, parametros);
    }
    public void register() {
        LocalBroadcastManager.getInstance(this.context)
                .registerReceiver(this, new IntentFilter(PlayService.BROADCAST_EVENTOS_CHANNEL));
    }
    public void unregister() {
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this);
    }
}
