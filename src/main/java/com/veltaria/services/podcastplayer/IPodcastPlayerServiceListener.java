/*
 * Receives each podcast service event with its parameter Bundle, possibly null.
 */
package com.veltaria.services.podcastplayer;

import android.os.Bundle;

public interface IPodcastPlayerServiceListener {
    void onPodcastPlayerServiceEvent(PodcastPlayerService.EventType type, Bundle params);
}
