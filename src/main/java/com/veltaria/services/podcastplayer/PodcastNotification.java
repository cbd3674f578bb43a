package com.veltaria.services.podcastplayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.facebook.react.views.imagehelper.ResourceDrawableIdHelper;
import com.veltaria.MainActivity;
import com.veltaria.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Builds and refreshes the ongoing media notification that keeps the player service in the
 * foreground.
 */
public class PodcastNotification {
    // Intenta identificar solo a esta Notificacion de forma "UNIQUE"
    public static final int ID = -2;
    public static final String ACTION_PLAY = "ACTION_PLAY";
    public static final String ACTION_PAUSE = "ACTION_PAUSE";
    public static final String ACTION_STOP = "ACTION_STOP";
    private static final String TAG = PodcastNotification.class.getSimpleName();
    // Contexto donde se generan las notificaciones
    private Service context;
    // es la imagen
    private Bitmap artwork;
    // Track que se muestra en la notificacion
    private Track track;
    // Sesion de medios que comparten todas las notificaciones
    private MediaSessionCompat session;
    /**
     * The service is used both to build notifications and to call startForeground on them.
     */
    public PodcastNotification(Service context){
        this.context = context;
    }
    /**
     * Called on every player state change, so it rebuilds the whole notification each time rather
     * than patching the shown one.
     */
    public synchronized void show(final Track track, boolean isPlaying) {
        final PendingIntent pending_intent;
        final PendingIntent stop_intent;
        final PendingIntent play_pause_intent;
        final String channelId;
        int play_pause_icon;
        int play_pause_title;
        final long when = System.currentTimeMillis();
        final MediaMetadataCompat.Builder metadataBuilder;
        final NotificationCompat.Builder builder;
        final MediaSessionCompat session;
        /*
        Conseguimos el pending intent
        Este intent ejecutara la aplicacion cuando la notificación sea clickeada
         */
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Request code 0 is reused for all three intents. The stop and play/pause PendingIntents
        // stay distinct only because their Intents carry different actions.
        pending_intent = PendingIntent.getActivity(
                context,
                0,
                notificationIntent,
                0
            );
        /*
        Boton STOP/DETENER, se cierra el servicio
         */
        stop_intent = PendingIntent.getService(
                context,
                0,
                new Intent(ACTION_STOP, null, context, PodcastPlayerService.class),
                0
            );
        /*
        Boton PLAY/PAUSE
         */
        play_pause_intent = PendingIntent.getService(
                context,
                0,
                new Intent(((isPlaying) ? ACTION_PAUSE : ACTION_PLAY), null, context, PodcastPlayerService.class),
                0
        );
        //Se configura el canal de notificaciones (Android 8 hacia adelante)
        channelId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) ? createChannel() : "";
        // One session serves every call until release(). Its token links the MediaStyle controls
        // to the metadata set below.
        if(this.session == null) {
            this.session = new MediaSessionCompat(context, "PodcastPlayer");
        }
        session = this.session;
        metadataBuilder = new MediaMetadataCompat.Builder();
        session.setActive(true);
        //Establece el icono dependiendo el estado para play/pause
        play_pause_icon = (isPlaying ) ? R.drawable.exo_notification_pause : R.drawable.exo_notification_play;
        play_pause_title = (isPlaying) ? R.string.reproductor_notificacion_btn_pausar : R.string.reproductor_notificacion_btn_reproducir;
        // Action indexes 0 (stop) and 1 (play/pause) are the ones listed in
        // setShowActionsInCompactView.
        builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notificacion)
                .setWhen(when)
                .setContentTitle(track.title)
                .setContentText(track.subtitle)
                .setOngoing(true)
                .setContentIntent(pending_intent)
                .addAction(R.drawable.exo_notification_stop, context.getString(R.string.reproductor_notificacion_btn_detener), stop_intent)
                .addAction(play_pause_icon, context.getString(play_pause_title), play_pause_intent)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0, 1)
                        .setShowCancelButton(true)
                        .setMediaSession(session.getSessionToken())
                );
        // chequeamos si ha cambiado el track. ¿Nueva imagen?
        if(this.track != track){
            this.artwork = null;
            this.track = track;
        }
        //chequeamos si ya existe el bitmap, sino llamamos al metodo fetchArtwork
        if(this.artwork != null) {
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, this.artwork);
            session.setMetadata(metadataBuilder.build());
            builder.setLargeIcon(this.artwork);
            context.startForeground(ID, builder.build());
        } else {
            // The artwork is fetched over the network, which Android forbids on the main thread.
            // When it finishes, the same ID is posted again with the image, unless the track has
            // changed or the session was released meanwhile. If the fetch fails, artwork stays null and the next call tries
            // again.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap fetched = fetchArtwork(track.artworkUrl, false);
                    synchronized (PodcastNotification.this) {
                        if(PodcastNotification.this.track != track || PodcastNotification.this.session != session) {
                            return;
                        }
                        artwork = fetched;
                        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, artwork);
                        session.setMetadata(metadataBuilder.build());
                        builder.setLargeIcon(artwork);
                        context.startForeground(ID, builder.build());
                    }
                }
            }).start();
        }
        // The notification is posted right away without waiting for the download, so the service
        // is in the foreground promptly. The thread above later replaces it under the same ID.
        context.startForeground(ID, builder.build());
    }
    /*
    Libera la sesion de medios al destruirse el servicio
     */
    public synchronized void release() {
        if(this.session != null) {
            this.session.release();
            this.session = null;
        }
    }
    /*
    ##########################################################################
    Generacion del canal de notificación
    @return channelId
     */
    private synchronized String createChannel() {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String name = "podcastPlayer";
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel(name, name, importance);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        mNotificationManager.createNotificationChannel(mChannel);
        return name;
    }
    /*
    ##################################################################
    Busca la imagen de Notificacion, desde un recurso local o desde una URL
    * @param src_url {String}
    * @param local {Boolean}
    * @return bitmap {Bitmap}
     */
    private Bitmap fetchArtwork(String src_url, boolean local){
        Bitmap bitmap = null;
        try {
            // The resource lookup is tried only when local is true and the string is not an
            // http(s) address. show always passes false, so artwork is always read from a URL.
            if (local && !src_url.startsWith("http")) {
                Drawable img = ResourceDrawableIdHelper.getInstance().getResourceDrawable(context, src_url);
                // Resource drawables that are not bitmaps fall back to treating the string as a
                // file path.
                bitmap = (img instanceof BitmapDrawable) ? ((BitmapDrawable) img).getBitmap() : BitmapFactory.decodeFile(src_url);
            } else {
                URL url = new URL(src_url);
                URLConnection connection = url.openConnection();
                connection.connect();
                InputStream stream = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
            }
        } catch (IOException exception) {
            Log.w(TAG, "Could not load the artwork", exception);
        }
        return bitmap;
    }
    /*
    ##################################################################
    obtiene el icono de la Aplicacion
     */
    private Bitmap getAppIcon() throws PackageManager.NameNotFoundException {
        final PackageManager pm = context.getPackageManager();
        final Drawable appIcon = pm.getApplicationIcon("com.emediapp.lcradio");
        return this.getBitmapFromDrawable(appIcon);
    }
    /**
     * The bitmap takes the drawable's intrinsic size, for example 48x48 gives a 48x48 ARGB_8888
     * bitmap.
     */
    private Bitmap getBitmapFromDrawable(final Drawable drawable) {
        final Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }
}
