package com.veltaria.services.radioplayer;

/*
 Eventos que emite el servicio de reproduccion de la radio
*/
public enum RadioPlayerEvent {
    /**
     * The tests send the new state as the "status" string of a Bundle.
     */
    PLAYBACK_STATE_CHANGED,
    WANT_TO_DIE,
    ERROR
}
