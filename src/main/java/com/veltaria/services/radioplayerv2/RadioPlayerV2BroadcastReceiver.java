/*
 * Turns local broadcasts from RadioPlayerV2Service into calls on one
 * IRadioPlayerV2ServiceListener, reading the event type and the optional parameter bundle that the
 * service's emit() puts in each intent. register() and unregister() use the stored context, not
 * the one passed to onReceive, and getInstance returns one manager per process, so both calls
 * reach the same manager.
 */
package com.veltaria.services.radioplayerv2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/*
    Clase para escuchar los eventos que se envian desde el servicio
*/
public class RadioPlayerV2BroadcastReceiver extends BroadcastReceiver {
    private Context context;
    private IRadioPlayerV2ServiceListener listener;
    public RadioPlayerV2BroadcastReceiver(IRadioPlayerV2ServiceListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        RadioPlayerV2Service.EventType evento = (RadioPlayerV2Service.EventType) intent.getExtras().get(RadioPlayerV2Service.EVENT_TYPE);
        // getBundle yields null when emit() was given no data, as with WANT_TO_DIE, so listeners
        // must accept a null bundle.
        Bundle parametros = intent.getExtras().getBundle(RadioPlayerV2Service.EVENT_PARAMS);
        this.listener.onRadioPlayerV2ServiceEvent(evento, parametros);
    }
    public void register() {
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter(RadioPlayerV2Service.BROADCAST_EVENT_CHANNEL));
    }
    public void unregister() {
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this);
    }
}
