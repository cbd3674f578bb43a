/*
 * Receives each radio event together with the Parcelable parameters that PlayService.emit
 * attached.
 */
package com.veltaria.services.radioplayer.player;

import android.os.Parcelable;

import com.veltaria.services.radioplayer.RadioPlayerEvent;

public interface IRadioPlayerServiceListener {
    void onEventoRecibido(RadioPlayerEvent evento, Parcelable[] parametros);
}
