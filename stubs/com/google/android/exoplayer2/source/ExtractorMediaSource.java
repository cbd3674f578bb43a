// Stand-in for ExoPlayer 2, which no registry here serves (see README): only what the app calls.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class ExtractorMediaSource {
    private final Uri uri;
    private final String userAgent;

    private ExtractorMediaSource(Uri uri, String userAgent) {
        this.uri = uri;
        this.userAgent = userAgent;
    }

    /**
     * Opens the media and reads its header. Returns its duration in milliseconds, or
     * {@link C#TIME_UNSET} where the JDK can't read the format or the media has no end (a live
     * stream). Throws when the media can't be opened.
     */
    public long open() throws IOException {
        URLConnection connection = new URL(uri.toString()).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        try (InputStream stream = new BufferedInputStream(connection.getInputStream())) {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(stream);
            if (format.getFrameLength() == AudioSystem.NOT_SPECIFIED) return C.TIME_UNSET;
            return (long) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
        } catch (UnsupportedAudioFileException e) {
            // ExoPlayer reports an unrecognised format as a player error; here the player still
            // reaches READY, with no known duration.
            return C.TIME_UNSET;
        }
    }

    public static final class Factory {
        private final DefaultHttpDataSourceFactory dataSourceFactory;

        public Factory(DefaultHttpDataSourceFactory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri, dataSourceFactory.userAgent);
        }
    }
}
