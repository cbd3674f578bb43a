/*
 * Radio service that only publishes events: emit wraps an event and its parameters in an intent on
 * one fixed action and sends it as a local broadcast, heard only inside this process.
 */
package com.veltaria.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veltaria.services.radioplayer.RadioPlayerEvent;

/*
 Servicio de la radio (version 1). Sus eventos llegan a RadioPlayerBroadcastReceiver.
*/
public class PlayService extends Service {
    /**
     * Receivers must filter on this same action string, or emitted events never reach them.
     */
    public static final String BROADCAST_EVENTOS_CHANNEL = "RADIOPLAYER_EVENTOS_CHANNEL";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding.
        return null;
    }

    // Emitir eventos
    public void emit(RadioPlayerEvent evento, Parcelable[] parametros) {
        Intent intent = new Intent(PlayService.BROADCAST_EVENTOS_CHANNEL);
        intent.putExtra("evento", evento);
        intent.putExtra("parametrosEvento", parametros);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
