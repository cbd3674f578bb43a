/*
 * Builds the ongoing media-style notification that keeps RadioPlayerV2Service in the foreground,
 * showing title, subtitle and artwork with a single stop button that sends ACTION_STOP back to the
 * service. show() posts the notification at once and, when no artwork is cached for the current
 * info, downloads it on a background thread and reposts. The info, artwork and session fields are
 * shared with that thread and guarded by the instance lock, which show(), release() and the repost
 * step all take. release() must run on service teardown so the media session is freed.
 */
package com.veltaria.services.radioplayerv2;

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

/*
 Notificación en segundo plano
*/
public class RadioPlayerV2Notification {
    private final static String TAG = RadioPlayerV2Notification.class.getSimpleName();
    public static final String ACTION_PLAY = "ACTION_PLAY";
    public static final String ACTION_PAUSE = "ACTION_PAUSE";
    public static final String ACTION_STOP = "ACTION_STOP";
    /**
     * startForeground needs a non-zero id; reusing this one on every call replaces the single
     * notification instead of adding another.
     */
    public static final int ID = -3;
    private Service context;
    /**
     * Artwork for the current info object; null means it is not loaded yet or the last download
     * failed.
     */
    private Bitmap artwork;
    private NowPlayingInfo info;
    private MediaSessionCompat session;

    public RadioPlayerV2Notification(Service context) {
        this.context = context;
    }

    public synchronized void show(NowPlayingInfo info) {
        // The comparison is by reference: a new NowPlayingInfo with identical fields still clears
        // the cached artwork and starts a fresh download, while passing the same object again
        // reuses the bitmap.
        if(this.info != info) {
            this.artwork = null;
            this.info = info;
        }
        Intent nIntent = new Intent(this.context, MainActivity.class);
        PendingIntent notificacionPendingIntent = PendingIntent.getActivity(this.context, 0, nIntent, 0);
        String channel = "";
        // Notification channels exist only from Android O on; on older versions the builder does
        // not use the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = createChannel();
        }
        long now = System.currentTimeMillis();
        // One media session serves every call; release() frees it when the service is destroyed.
        if(this.session == null) {
            this.session = new MediaSessionCompat(this.context, TAG);
        }
        MediaSessionCompat session = this.session;
        MediaMetadataCompat.Builder md = new MediaMetadataCompat.Builder();
        session.setActive(true);
        // Explicit intent to the service; onStartCommand answers ACTION_STOP by emitting
        // WANT_TO_DIE and stopping.
        Intent intentStop = new Intent(ACTION_STOP, null, this.context, RadioPlayerV2Service.class);
        PendingIntent pendingIntentStop = PendingIntent.getService(this.context, 0, intentStop, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, channel)
                .setSmallIcon(R.drawable.ic_notificacion)
                .setWhen(now)
                .setContentTitle(info.title)
                .setContentText(info.subtitle)
                .setOngoing(true)
                .setContentIntent(notificacionPendingIntent)
                .addAction(R.drawable.exo_notification_stop, this.context.getString(R.string.reproductor_notificacion_btn_detener), pendingIntentStop)
                .setStyle(
                        new androidx.media.app.NotificationCompat.MediaStyle()
                                .setShowActionsInCompactView(0) // Stop action
                                .setShowCancelButton(true)
                                .setMediaSession(session.getSessionToken()));

        // With cached artwork the notification goes out complete; otherwise the text-only version
        // is posted by the final call and the image follows when the download finishes.
        if(this.artwork != null) {
            md.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, this.artwork);
            session.setMetadata(md.build());
            builder.setLargeIcon(this.artwork);
            this.context.startForeground(ID, builder.build());
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Writes the shared field and reposts unless show() has moved to other info or
                    // release() has run meanwhile; then the download is dropped. If the fetch fails, this stores null, so the next
                    // show() call tries the download again.
                    Bitmap fetched = fetchArtwork(info.artworkUrl, false);
                    synchronized (RadioPlayerV2Notification.this) {
                        if(RadioPlayerV2Notification.this.info != info || RadioPlayerV2Notification.this.session != session) {
                            return;
                        }
                        artwork = fetched;

                        md.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, artwork);
                        session.setMetadata(md.build());
                        builder.setLargeIcon(artwork);

                        context.startForeground(ID, builder.build());
                    }
                }
            }).start();
        }

        // Runs on every path, so the service enters the foreground without waiting for any artwork
        // download.
        this.context.startForeground(ID, builder.build());
    }

    /**
     * Releases the media session; the service calls this when it is destroyed.
     */
    public synchronized void release() {
        // Clearing the field lets a later show() build a new session and makes a pending download,
        // which compares sessions, drop its result.
        if(this.session != null) {
            this.session.release();
            this.session = null;
        }
    }

    /**
     * Uses TAG as channel id and name with low importance, so the notification makes no sound.
     * Calling this on every show() is harmless, since creating a channel whose id already exists
     * does not add a second one.
     */
    private synchronized String createChannel() {
        NotificationManager mNotificationManager =
                (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        String name = TAG;
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel(TAG, name, importance);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        mNotificationManager.createNotificationChannel(mChannel);

        return TAG;
    }

    /**
     * With local set and a string not starting with http, resolves it as a drawable resource,
     * falling back to decoding it as a file path; otherwise opens it as a URL and decodes the
     * response. I/O failures are logged and give null, as does undecodable data.
     */
    private Bitmap fetchArtwork(String url, boolean local) {
        Bitmap artwork = null;
        try {
            if(local && !url.startsWith("http")) {
                Drawable drawable = ResourceDrawableIdHelper.getInstance().getResourceDrawable(this.context, url);

                if(drawable instanceof BitmapDrawable) {
                    artwork = ((BitmapDrawable) drawable).getBitmap();
                } else {
                    artwork = BitmapFactory.decodeFile(url);
                }
            } else {
                URL aUrl = new URL(url);
                URLConnection conn = aUrl.openConnection();
                conn.connect();
                InputStream is = conn.getInputStream();
                artwork = BitmapFactory.decodeStream(is);
                is.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Could not load the artwork", e);
        }
        return artwork;
    }

    private Bitmap getAppIcon() throws PackageManager.NameNotFoundException {
        PackageManager pm = this.context.getPackageManager();
        String pkgName = "com.emediapp.lcradio";
        Drawable icon = pm.getApplicationIcon(pkgName);
        return getBitmapFromDrawable(icon);

    }
    /**
     * Draws the drawable into a new bitmap of its intrinsic size; that size must be positive,
     * since Bitmap.createBitmap rejects zero or negative dimensions.
     */
    private Bitmap getBitmapFromDrawable(Drawable drawable) {

        Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

        drawable.draw(canvas);

        return bmp;
    }
}
