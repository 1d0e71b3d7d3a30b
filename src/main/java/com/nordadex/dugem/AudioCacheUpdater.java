package com.nordadex.dugem;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download that finished for a cache file other than the open one: SET_DOWNLOADED marks
 * KEY as downloaded to PATH in the map of AUDIO_CACHE_FILENAME (the one in memory, else the one in
 * the file, else a new one), writes that file and broadcasts SAVED or ERROR with the request's
 * extras. Started as a foreground service, like AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService {

    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and nothing is broadcast for it.
        if (intent == null
                || !"com.nordadex.dugem.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.nordadex.dugem.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.nordadex.dugem.extra.KEY");
        final String path = intent.getStringExtra("com.nordadex.dugem.extra.PATH");

        String action = "com.nordadex.dugem.AudioCacheUpdater.broadcast.ERROR";
        try {
            // The published map comes first. Reading the file instead would drop the in-memory
            // changes when the map is written back.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try (InputStream in = openFileInput(filename)) {
                    // A file that cannot be read or parsed throws IOException. The result is then
                    // ERROR and nothing is written.
                    cache = AudioCacheMap.readFrom(in);
                } catch (FileNotFoundException e) {
                    // A new map starts with a null delete callback, so evictions in it are not
                    // reported.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }

            // Only the file name is kept, and getPath rebuilds the path from getDirectory(). PATH
            // is therefore expected to lie in that folder.
            cache.setFileName(key, new File(path).getName());
            cache.setSaved(key, true);
            // A map read from the file has a null statusCallback, so only a map published by the
            // service reports this change.
            cache.setStatus(key, CacheItem.State.DOWNLOADED);

            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.writeTo(out);
            }
            action = "com.nordadex.dugem.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...) go back with the result.
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        broadcastManager.sendBroadcast(result);
    }
}
