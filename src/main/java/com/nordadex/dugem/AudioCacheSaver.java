package com.nordadex.dugem;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService.getCache(FILENAME) to that file in the app's files dir and
 * broadcasts SAVED or ERROR with the file name. It is started as a foreground service, so it shows
 * a short notification while it runs; the notification goes when the service stops.
 */
public class AudioCacheSaver extends IntentService {

    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * On the "audio_cache" channel, which AudioCacheService creates.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true).build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // A service started with startForegroundService must enter the foreground within a few
        // seconds on API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_notification, createNotification(this));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.nordadex.dugem.extra.FILENAME");
        // With no map published under this name, the result is ERROR and the file is not touched.
        final AudioCacheMap cache = AudioCacheService.getCache(filename);

        // ERROR is the default. Only a completed write switches the result to SAVED.
        String action = "com.nordadex.dugem.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            // MODE_PRIVATE truncates the file as the stream opens, so the old contents are gone
            // from that point.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                // The write holds the map's lock, so changes from the main thread wait until it is
                // done.
                cache.writeTo(out);
                action = "com.nordadex.dugem.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers match this result to their request by the file name.
        result.putExtra("com.nordadex.dugem.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(result);
    }
}
