package com.nordadex.dugem;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files dir, publishes its map through
 * AudioCacheService.putCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file name and
 * the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends here, and nothing is broadcast for it.
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.nordadex.dugem.extra.FILENAME");
        // MERGE_AND_DELETE is only echoed back in the result. This service does not act on it.
        final boolean mergeAndDelete = intent.getBooleanExtra(
                "com.nordadex.dugem.extra.MERGE_AND_DELETE", false);

        String action;
        try (InputStream in = openFileInput(filename)) {
            // Published before the broadcast, so the service finds the map when LOADED arrives.
            AudioCacheService.putCache(filename, AudioCacheMap.readFrom(in));
            action = "com.nordadex.dugem.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            // A missing file is its own result, kept apart from read and format failures.
            action = "com.nordadex.dugem.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            // readFrom wraps an unknown class or a wrong object type in IOException, so such files
            // also end as ERROR.
            action = "com.nordadex.dugem.AudioCacheLoader.broadcast.ERROR";
        }

        final Intent result = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT to match this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.nordadex.dugem.extra.FILENAME", filename);
        result.putExtra("com.nordadex.dugem.extra.MERGE_AND_DELETE", mergeAndDelete);
        broadcastManager.sendBroadcast(result);
    }
}
