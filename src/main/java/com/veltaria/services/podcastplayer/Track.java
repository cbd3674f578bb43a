package com.veltaria.services.podcastplayer;

/*
 Episodio que reproduce el servicio y muestra la notificacion
*/
public class Track {
    /**
     * Setting a track with the id already loaded keeps that track and its position.
     */
    public int id;
    public String title;
    public String subtitle;
    public String artworkUrl;
    public String audioUrl;
    // segundos desde donde empieza el audio
    public int initialTime;
}
