package com.veltaria.services.radioplayerv2;

/*
 Lo que suena ahora, tal como lo muestra la notificacion
*/
public class NowPlayingInfo {
    /**
     * Each setNowPlayingInfo call reposts the notification under the same media session.
     */
    public String title;
    public String subtitle;
    public String artworkUrl;
}
