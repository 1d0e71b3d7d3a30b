/*
 * Keeps a map of downloaded audio items in memory, saves and loads that map through separate
 * saver, loader and updater services, and starts file downloads through a FileDownloader service.
 * Requests come in as start intents handled by onStartCommand or as calls on the bound service;
 * results come back as local broadcasts to four receivers registered in onCreate, which update
 * item states, a set of pending keys and a count of active downloads, and send AudioCache
 * broadcasts onward. Shared state includes the current map and its file name, the names of the
 * file being loaded and saved, which block a repeated request, and timestamps that decide whether
 * a save is needed. A static map of maps by file name lets other classes fetch a map through
 * getCache. When the active download count falls to zero, the current map is saved if it changed
 * and the foreground notification is removed.
 */
package com.nordadex.dugem;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, through the action intents in onStartCommand, and as a bound
 * one through CacheBinder; both paths reach the same methods on the current map.
 */
public class AudioCacheService extends Service implements AudioCache {

    /**
     * Name of the file the current map belongs to. It stays empty until openCache sets it, tags
     * each download so results can be matched to this map, and is the fallback name in SAVE_CACHE
     * and LOAD_CACHE.
     */
    String currentFilename = "";

    /**
     * Static, so it outlives a single service instance while the process lives. It is null until
     * the first putCache creates it, which is why every reader checks for null first.
     */
    private static Map<String, AudioCacheMap> caches;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * File a load has been requested for; loadCache refuses a second request for the same name,
     * and the loader receiver clears it once that load answers.
     */
    private String loaderFilename;
    /**
     * File a save is running for; startSaving refuses a second save of that name, releaseCache
     * keeps its map, and the saver receiver clears it on any result.
     */
    private String savingFilename;
    /**
     * File waiting to be loaded until the running save answers; each saver result loads it once
     * and then empties it.
     */
    private String nextFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Keys of downloads that are counted as running. It is null rather than empty whenever the
     * last key is removed, and an ArraySet so a key added twice is held once.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started by download(). Each finish path lowers it and clamps it at zero;
     * reaching zero triggers a save of the current map and removes the foreground notification.
     */
    private int activeDownloads;
    /**
     * Millisecond timestamps: the last status change, the start time of the last save that
     * completed, and the start time of the save now running.
     */
    private long lastUpdateTime;
    private long lastSaveTime;
    private long savingTime;
    /**
     * Optional second receiver of status changes, called after the broadcast only when it is
     * non-null.
     */
    private AudioCache.AudioCacheStatusListener listener;

    /**
     * Given to every map this service creates or adopts, so a delete done by the map itself
     * becomes a DELETED broadcast or an ERROR broadcast with a localized message naming the path.
     */
    private AudioCacheMap.AudioCacheDeleteCallback deleteCallback = new AudioCacheMap.AudioCacheDeleteCallback() {

        @Override
        public void onDeleted(String key, String path, boolean succeeded) {

            if (succeeded) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Set at construction, before onCreate runs, with the default capacity and the delete callback
     * but no status callback; onCreate attaches the status callback and replaces the map only when
     * it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Assigned in onCreate; every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Capacity passed to each new AudioCacheMap the service creates: here, in openCache and in
     * onCreate.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }


    /**
     * Each status change stamps lastUpdateTime, which is what makes hasUnsavedChanges report true,
     * then sends a STATUS_CHANGE broadcast and finally forwards the change to listener if one is
     * set.
     */
    private AudioCache.AudioCacheStatusListener statusCallback = new AudioCache.AudioCacheStatusListener() {

        @Override
        public void onStatusChanged(String key, CacheItem.State status) {

            lastUpdateTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }

        }

    };

    /**
     * The counter is raised before the service enters the foreground. Every call uses the same
     * notification id, so a second download replaces the notification instead of adding one.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with a cache file other than the current one. A SAVED result only acts for a key the
     * current map does not hold; CANCELLED and ERROR only release the counter for a pending key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // The filter in onCreate lets only these three actions through, so at most one flag is
            // true.
            final boolean saved = ("com.nordadex.dugem.AudioCacheUpdater.broadcast.SAVED".equals(action));
            final boolean cancelled = ("com.nordadex.dugem.AudioCacheUpdater.broadcast.CANCELLED".equals(action));
            final boolean error = ("com.nordadex.dugem.AudioCacheUpdater.broadcast.ERROR".equals(action));

            if (saved) {
                final String key = intent
                        .getStringExtra("com.nordadex.dugem.extra.KEY");

                // A key that the current map holds was reported, and played, on the downloader's
                // own DOWNLOADED.
                if (key != null && key.length() > 0 && !hasItem(key)) {
                    final String filename = intent
                            .getStringExtra("com.nordadex.dugem.extra.PATH");

                    final boolean autoplay = intent.getBooleanExtra(
                            "com.nordadex.dugem.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // A PendingIntent that has been cancelled throws on send; the exception is
                        // swallowed so the bookkeeping below still runs.
                        final PendingIntent autoplayIntent = intent
                                .getParcelableExtra("com.nordadex.dugem.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // Only a key in pendingDownloads was counted by download(), so only such a key
                    // may lower activeDownloads; any other key just gets its DOWNLOADED broadcast.
                    final boolean updateStatus = isDownloadPending(key);

                    if (updateStatus) {
                        // Removing the last key turns the set back into null, the state
                        // addPendingDownload and isDownloadPending expect when nothing is pending.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, filename);

                        // Example: two downloads started give a count of 2; the first finish
                        // lowers it to 1 and does nothing else, the second lowers it to 0, saves
                        // the map if it changed and leaves the foreground. The clamp keeps an
                        // extra finish from pushing it below zero.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // The save is requested while the service is still in the foreground;
                            // stopForeground(true) then also removes the notification.
                            saveCurrentCache();
                            stopForeground(true);
                        }

                    } else {
                        broadcastDownloaded(key, filename);

                    }
                }

            } else if (cancelled) {
                final String key = intent
                        .getStringExtra("com.nordadex.dugem.extra.KEY");

                // A cancel needs a non-empty key that is still pending; anything else is ignored
                // and sends nothing.
                final boolean updateStatus = key != null && key.length() > 0
                        && isDownloadPending(key);

                if (updateStatus) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Same release as for SAVED, but no broadcast is sent for a cancelled update.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveCurrentCache();
                        stopForeground(true);
                    }
                }

            } else if (error) {
                final String key = intent
                        .getStringExtra("com.nordadex.dugem.extra.KEY");

                // An updater error follows the same rule as a cancel: only a pending key releases
                // the counter, and no error broadcast is sent here.
                final boolean updateStatus = key != null && key.length() > 0
                        && isDownloadPending(key);

                if (updateStatus) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveCurrentCache();
                        stopForeground(true);
                    }

                }
            }

        }

    }

    /**
     * Handles results from AudioCacheLoader. Plain loads are matched against loaderFilename and
     * applied only for the current file; loads flagged MERGE_AND_DELETE fold another file's map
     * into the current one and are not matched against loaderFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            final boolean loaded = "com.nordadex.dugem.AudioCacheLoader.broadcast.LOADED"
                    .equals(action);
            final boolean fileNotFound = "com.nordadex.dugem.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action);
            final boolean cancelled = "com.nordadex.dugem.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(action);
            final boolean error = "com.nordadex.dugem.AudioCacheLoader.broadcast.ERROR"
                    .equals(action);

            if (loaded) {
                final String filename = intent
                        .getStringExtra("com.nordadex.dugem.extra.FILENAME");

                // Missing extra means false, so a result without it is handled as a plain load.
                final boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.nordadex.dugem.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    boolean updateStatus = false;

                    // Merge the loaded cache into the current one, then delete its file
                    if (filename != null && filename.length() > 0
                            && !filename.equals(currentFilename)) {
                        // The loader is expected to have put the loaded map into caches under its
                        // own name; if it is missing, nothing is merged and the file is left in
                        // place.
                        AudioCacheMap mergedCache = getCache(filename);
                        if (mergedCache != null) {
                            if (mergedCache != null) {
                                // The loaded map takes over the service's callbacks, calls
                                // transferFrom with the old current map, then becomes the current
                                // map and is registered under currentFilename, not under its own
                                // name.
                                mergedCache.deleteCallback = deleteCallback;
                                mergedCache.statusCallback = statusCallback;

                                if (mergedCache != cache && cache != null) {
                                    mergedCache.transferFrom(cache);
                                }
                                cache = mergedCache;
                                putCache(currentFilename, cache);
                            }

                            // getFileStreamPath resolves the name in the app's private files
                            // directory. The delete runs on a FileDeleteTask whose callback is
                            // empty, so its outcome is not reported.
                            final File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();

                            if (file.exists()) {
                                FileDeleteTask task = new FileDeleteTask(
                                        new FileDeleteTask.FileDeleteCallback() {

                                            @Override
                                            public void onDeleteComplete(boolean succeeded) {
                                            }

                                        });

                                task.execute(path);
                            }

                            // From now on isMarkedNotFound returns true for this name.
                            markNotFound(AudioCacheService.this, filename);

                            // Dropping the entry under the merged file's name makes getCache
                            // return null for it, while the same object stays reachable under
                            // currentFilename.
                            if (filename != null && filename.length() > 0 && caches != null) {
                                caches.remove(filename);
                            }

                            updateStatus = true;
                        }
                    }

                    if (updateStatus) {
                        lastUpdateTime = System.currentTimeMillis();
                        // The LOADED broadcast names the merged file, not the current one.
                        broadcastLoaded(filename);
                    }

                } else {
                    // A plain load is applied only if its file is still current; a load of a file
                    // that is no longer current is dropped without a LOADED broadcast, though
                    // loaderFilename is still cleared below.
                    if (filename != null && filename.length() > 0 && filename.equals(currentFilename)) {
                        // With sync true, the loaded map found in caches receives the old current
                        // map through transferFrom. If no map is found, openCache makes an empty
                        // one, and its own loadCache call stops at the guard while loaderFilename
                        // still names this file.
                        openCache(filename, true);

                        if (filename.equals(nextFilename)) {
                            nextFilename = "";
                        }

                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    // The load has answered, so a later load of the same file starts again.
                    if (filename != null && filename.equals(loaderFilename)) {
                        loaderFilename = "";
                    }
                }

            } else if (cancelled) {
                final String filename = intent
                        .getStringExtra("com.nordadex.dugem.extra.FILENAME");
                // Only the load that is still awaited produces a CANCELLED broadcast; a late
                // answer for an older load is ignored.
                if (filename != null && filename.equals(loaderFilename)) {
                    broadcastCancelled(filename);

                    loaderFilename = "";
                }

            } else if (fileNotFound) {
                final String filename = intent
                        .getStringExtra("com.nordadex.dugem.extra.FILENAME");

                final boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.nordadex.dugem.extra.MERGE_AND_DELETE", false);

                // A missing merge source is only recorded in preferences; no broadcast is sent and
                // loaderFilename stays as it is.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);

                } else {
                    if (filename != null && filename.equals(loaderFilename)) {
                        // A missing file for the awaited plain load is reported as the generic
                        // ERROR broadcast with an empty FILE extra.
                        broadcastError();

                        loaderFilename = "";
                    }
                }

            } else if (error) {
                final String filename = intent
                        .getStringExtra("com.nordadex.dugem.extra.FILENAME");

                final boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.nordadex.dugem.extra.MERGE_AND_DELETE", false);

                // Errors of merge loads are dropped silently; only the awaited plain load reports
                // an error.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loaderFilename)) {
                        broadcastError();

                        loaderFilename = "";
                    }
                }

            }

        }

    }

    /**
     * Stores a map under a file name, or removes the entry when the map is null. A null or empty
     * name is ignored, and the concurrent map is created on first use.
     */
    static public void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Drops the map of that file from the static caches. A map whose save is still waiting for its
     * result stays, because the saver reads it from caches.
     */
    final void releaseCache(String filename) {
        if (filename != null && !filename.equals(savingFilename)) {
            putCache(filename, null);
        }
    }

    /**
     * Handles results from AudioCacheSaver. Only the result for savingFilename counts; each
     * outcome clears savingFilename, so the next save of that file may start, and then starts the
     * load queued in nextFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            final boolean saved = ("com.nordadex.dugem.AudioCacheSaver.broadcast.SAVED".equals(action));
            final boolean cancelled = ("com.nordadex.dugem.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action));
            final boolean error = ("com.nordadex.dugem.AudioCacheSaver.broadcast.ERROR".equals(action));

            if (saved) {
                final String filename = intent
                        .getStringExtra("com.nordadex.dugem.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The save holds the changes made before it started. A change made while it
                    // ran is later than this time, so hasUnsavedChanges stays true for it.
                    lastSaveTime = savingTime;
                    broadcastSaved(filename);

                    savingFilename = "";

                    // The queued file is loaded once, after the save has answered, and then
                    // forgotten.
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }

            } else if (cancelled) {
                final String filename = intent
                        .getStringExtra("com.nordadex.dugem.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so hasUnsavedChanges keeps
                    // reporting the changes it would have written.
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }

            } else if (error) {
                final String filename = intent
                        .getStringExtra("com.nordadex.dugem.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save also leaves lastSaveTime unchanged, so the next
                    // saveCurrentCache tries again.
                    broadcastError();

                    savingFilename = "";

                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }

            }

        }

    }

    /**
     * Reads the flag markNotFound writes. An empty name gives false; the name must not be null,
     * since length() is called on it before any other check.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        if (filename.length() <= 0) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            return prefs.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * Registers the map in caches under the file name before starting the saver, then records the
     * name and start time that the saver receiver checks. A null map, an empty name, or a save
     * already running for the same name does nothing; a save of another name replaces
     * savingFilename, and the receiver then acts only on results for the newer name.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null) {
            return;
        }

        if (filename.equals(savingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);

        putCache(filename, cache);

        intent.putExtra("com.nordadex.dugem.extra.FILENAME", filename);

        savingFilename = filename;
        savingTime = System.currentTimeMillis();

        // ContextCompat uses startForegroundService on Android O and later and startService before
        // that.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for a null or empty name, before the first putCache, and for names with no
     * entry.
     */
    public static AudioCacheMap getCache(String filename) {
        final AudioCacheMap cache;
        if (filename == null || filename.length() <= 0) {
            cache = null;

        } else if (caches == null) {
            cache = null;

        } else {
            cache = caches.get(filename);
        }
        return cache;
    }

    /**
     * Sets the preference key formed from the notfound_ prefix and the name in the service's
     * private preferences; apply writes it in the background. A null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Saves under currentFilename only if a status changed since the last completed save; with no
     * current file, startSaving returns without doing anything.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * The state is sent as its enum name and the item key in the FILE extra.
     */
    private void broadcastStatusChange(String key, CacheItem.State status) {
        final Intent intent = new Intent();
        intent.setAction("com.nordadex.dugem.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordadex.dugem.extra.STATUS", status.name());
        intent.putExtra("com.nordadex.dugem.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.nordadex.dugem.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordadex.dugem.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download() when the item is already cached and its file exists, in place of starting
     * a download.
     */
    private void broadcastAlreadyInCache(String url, String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.nordadex.dugem.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordadex.dugem.extra.FROM_URI", url);
        intent.putExtra("com.nordadex.dugem.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a change at 1000 ms and a save started at 1500 ms; a change at 1600 ms arrives
     * while the save runs. On success lastSaveTime becomes 1500, and 1600 > 1500 keeps this true.
     * With no change since then it is false.
     */
    private boolean hasUnsavedChanges() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Built once and reused for every notification; its channel id matches the channel created in
     * onCreate on Android O and later. Setters stay on the shared builder: download() resets the
     * text to empty, while the last setProgress values carry over into the next build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set when it is null; adding a key that is already present leaves one entry.
     */
    private void addPendingDownload(String id) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(id);
    }

    /**
     * Saves the current map under any given name, not only under currentFilename; the name also
     * becomes savingFilename.
     */
    final void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Each setter forwards to the current map and does nothing when there is none, as after
     * onDestroy.
     */
    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemStatusProgress(String key, int progress, CacheItem.State status) {
        if (cache != null) {
            cache.setStatusProgress(key, progress, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.State status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Same effect as setItemStatus; both call setStatus on the map.
     */
    public final void setItemState(String key, CacheItem.State state) {
        if (cache != null) {
            cache.setStatus(key, state);
        }
    }

    public final void setAvailable(String key, boolean available) {
        if (cache != null) {
            cache.setAvailable(key, available);
        }
    }

    /**
     * The key goes out as FROM_URI and the file path as TO_PATH, the same pair the downloader
     * reports.
     */
    final void broadcastDownloaded(String key, String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.nordadex.dugem.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordadex.dugem.extra.FROM_URI", key);
        intent.putExtra("com.nordadex.dugem.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * If caches already holds a map for the name, that map takes over the service's callbacks and,
     * when sync is true, calls transferFrom with the old current map before replacing it.
     * Otherwise a new empty map is registered and a load is requested for it. Either way the name
     * becomes currentFilename.
     */
    final void openCache(String filename, boolean sync) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cache.statusCallback = statusCallback;
            putCache(filename, cache);
            loadCache(filename);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusCallback = statusCallback;
            
            if (sync && cache != null && newCache != cache) {
                newCache.transferFrom(cache);
            }
            cache = newCache;
        }
        currentFilename = filename;
    }
    
    /**
     * Returns true when the download is already pending, when the cached file is used instead, or
     * when a new download starts. It returns false with no map, an empty key, or no connection. A
     * cached item whose file has vanished falls through and is downloaded again.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloadPending(key)) {
            return true;
        }
        if (cache != null && key != null && key.length() > 0) {
            // overwrite only decides whether this shortcut is skipped; the downloader itself is
            // always sent OVERWRITE false below.
            if (!overwrite && cache.isCached(key)) {
                String filename = cache.getPath(key);
                if ((new File(filename)).exists()) {
                    cache.setStatus(key, CacheItem.State.READY);
                    broadcastAlreadyInCache(key, filename);
                    return true;
                }
            }

            if (ConnectivityChecker.isConnected()) {
                // The counter is raised only for a download that starts, which a finish path lowers
                // again. A key that is already pending returns above and is not counted again.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                cache.setStatus(key, CacheItem.State.QUEUED);

                (new File(cache.getDirectory())).mkdirs();
                String filename = cache.nextFileName(key);
                cache.setFileName(key, filename);

                final Intent serviceIntent = new Intent(this, FileDownloader.class);

                serviceIntent.putExtra("com.nordadex.dugem.extra.FROM_URI", key);
                serviceIntent.putExtra("com.nordadex.dugem.extra.TO_PATH", cache.getPath(key));
                serviceIntent.putExtra("com.nordadex.dugem.extra.ACCEPT_HEADER", "audio/*");

                serviceIntent.putExtra("com.nordadex.dugem.extra.AUTOPLAY", autoplay);
                // The current file name travels with the download and comes back in each
                // downloader broadcast, so FileDownloaderReceiver can tell whether the result
                // belongs to the map that is current by then.
                serviceIntent.putExtra("com.nordadex.dugem.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                serviceIntent.putExtra("com.nordadex.dugem.extra.TIMESTAMP",
                        System.currentTimeMillis());

                if (autoplayIntent != null) {
                    serviceIntent.putExtra("com.nordadex.dugem.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                serviceIntent.putExtra("com.nordadex.dugem.extra.OVERWRITE", false);

                ArrayList<String> skipMimeTypes = new ArrayList<>();
                skipMimeTypes.add("text/html");
                serviceIntent.putStringArrayListExtra(
                        "com.nordadex.dugem.extra.UNACCEPTABLE_MIME_TYPES", skipMimeTypes);

                startService(serviceIntent);
                // The key is registered after startService; a later DOWNLOADING broadcast adds it
                // again, which the set keeps as a single entry.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Empty when there is no map; getCachePath then passes an empty parent to File, which resolves
     * the name against a system default directory rather than the cache.
     */
    public final String getCacheDirectory() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    /**
     * The absolute path of a file name in the cache directory.
     */
    public final String getCachePath(String fileName) {
        return new File(getCacheDirectory(), fileName).getAbsolutePath();
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless a load of that name is already awaited.
     * loaderFilename is set before the start so a second request in between is refused, and a
     * matching nextFilename is cleared because its load is now under way.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (filename.equals(loaderFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.nordadex.dugem.extra.FILENAME", filename);

        loaderFilename = filename;

        startService(intent);

        if (filename.equals(nextFilename)) {
            nextFilename = "";
        }
    }

    final void broadcastDeleted(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.nordadex.dugem.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordadex.dugem.extra.FROM_URI", key);
        intent.putExtra("com.nordadex.dugem.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemSaved(String key, boolean saved) {
        if (cache != null) {
            cache.setSaved(key, saved);
        }
    }

    /**
     * A generic error with an empty FILE extra and no message; broadcastErrorMessage sends the key
     * and a message instead.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.nordadex.dugem.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordadex.dugem.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.nordadex.dugem.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordadex.dugem.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.nordadex.dugem.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isDownloadPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Handles FileDownloader broadcasts. A result is applied when it was tagged with the current
     * file, or when the current map holds the key even if it was started for another file. Finish
     * results release pendingDownloads and the counter, and the last finish saves the map and
     * leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            final String cacheFilename = intent
                    .getStringExtra("com.nordadex.dugem.extra.AUDIO_CACHE_FILENAME");
            // A missing AUDIO_CACHE_FILENAME extra counts as another cache's download.
            final boolean forCurrentCache = cacheFilename != null && cacheFilename.equals(currentFilename);

            final boolean downloading = "com.nordadex.dugem.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action);

            final boolean downloaded = "com.nordadex.dugem.FileDownloader.broadcast.DOWNLOADED"
                    .equals(action);
            final boolean progress = "com.nordadex.dugem.FileDownloader.broadcast.PROGRESS"
                    .equals(action);
            final boolean error = "com.nordadex.dugem.FileDownloader.broadcast.ERROR".equals(action);
            final boolean cancelled = "com.nordadex.dugem.FileDownloader.broadcast.CANCELLED"
                    .equals(action);

            if (downloading) {
                final String key = intent
                        .getStringExtra("com.nordadex.dugem.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    final boolean updateStatus = forCurrentCache || cache.contains(key);
                    if (updateStatus) {
                        final String filename = intent
                                .getStringExtra("com.nordadex.dugem.extra.TO_PATH");

                        // Adds the key to pending, so the finish branches treat it as counted.
                        cache.setStatus(key, CacheItem.State.DOWNLOADING);
                        addPendingDownload(key);
                        broadcastDownloading(key, filename);
                    }
                }
            }

            if (downloaded) {
                final String key = intent
                        .getStringExtra("com.nordadex.dugem.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    final boolean updateStatus = forCurrentCache || cache.contains(key);
                    if (updateStatus) {
                        final String filename = intent
                                .getStringExtra("com.nordadex.dugem.extra.TO_PATH");

                        // The item is marked as saved before it is set to DOWNLOADED.
                        cache.setSaved(key, true);
                        cache.setStatus(key, CacheItem.State.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra(
                                "com.nordadex.dugem.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent
                                    .getParcelableExtra("com.nordadex.dugem.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }

                        // For the current file the counter is lowered even when the key is not
                        // pending; for another file only a pending key lowers it.
                        final boolean updateCounter = forCurrentCache || isDownloadPending(key);
                        if (updateCounter) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            broadcastDownloaded(key, filename);

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentCache();
                                stopForeground(true);
                            }

                        } else {
                            broadcastDownloaded(key, filename);

                        }
                    }

                    // Downloads for another cache file are recorded through the updater service
                    if (!forCurrentCache) {
                        final String filename = intent
                                .getStringExtra("com.nordadex.dugem.extra.TO_PATH");

                        if (cacheFilename != null && !cacheFilename.isEmpty() && key != null
                                && !key.isEmpty() && filename != null && !filename.isEmpty()) {
                            final Intent updaterIntent = new Intent("com.nordadex.dugem.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras are copied first, then the cache file
                                // name, KEY and PATH are set explicitly on top of them.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.nordadex.dugem.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.nordadex.dugem.extra.KEY", key);
                            updaterIntent.putExtra("com.nordadex.dugem.extra.PATH", filename);
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    updaterIntent);
                        }
                    }
                }

            } else if (progress) {
                final String key = intent
                        .getStringExtra("com.nordadex.dugem.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    final boolean updateStatus = forCurrentCache || cache.contains(key);
                    if (updateStatus) {
                        final long progressBytes = intent.getLongExtra(
                                "com.nordadex.dugem.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra(
                                "com.nordadex.dugem.extra.TOTAL_BYTES", 0);

                        // Only the last path segment is shown: /music/a/song.mp3 becomes song.mp3.
                        // A path with no forward slash is tried with a backslash, and a name with
                        // neither separator stays whole.
                        String filename = intent.getStringExtra("com.nordadex.dugem.extra.TO_PATH");

                        if (filename != null) {
                            int index = filename.lastIndexOf('/');
                            if (index < 0) {
                                index = filename.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                filename = filename.substring(index + 1);
                            }
                        } else {
                            filename = "";
                        }

                        // Byte counts are narrowed to int for setProgress, so the bar is
                        // meaningful only for sizes up to Integer.MAX_VALUE bytes.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false).build();
                        // Reusing the foreground id updates the foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);

                    }
                }

            } else if (cancelled) {
                final String key = intent
                        .getStringExtra("com.nordadex.dugem.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    final boolean updateStatus = forCurrentCache || cache.contains(key);
                    if (updateStatus) {
                        // A cancel sends no broadcast here beyond whatever the status change
                        // produces; it only sets the state and releases the counter.
                        cache.setStatus(key, CacheItem.State.CANCELLED);

                        final boolean updateCounter = forCurrentCache || isDownloadPending(key);
                        if (updateCounter) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }

            } else if (error) {
                final String key = intent
                        .getStringExtra("com.nordadex.dugem.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    final boolean updateStatus = forCurrentCache || cache.contains(key);
                    if (updateStatus) {
                        // The item is set to ERROR before the error is reported and before the
                        // counter is released.
                        cache.setStatus(key, CacheItem.State.ERROR);

                        final String errorMessage = intent
                                .getStringExtra("com.nordadex.dugem.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.nordadex.dugem.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // A non-empty message from the downloader travels in the ERROR_MESSAGE
                            // extra, with the key in FILE. Without one, broadcastError sends an
                            // empty FILE.
                            errorIntent.putExtra("com.nordadex.dugem.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.nordadex.dugem.extra.FILE", key);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // Same rule as for DOWNLOADED: the current file always lowers the counter,
                        // another file only when its key is pending.
                        final boolean updateCounter = forCurrentCache || isDownloadPending(key);
                        if (updateCounter) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    private void broadcastDownloading(String key, String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.nordadex.dugem.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordadex.dugem.extra.FROM_URI", key);
        intent.putExtra("com.nordadex.dugem.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A plain download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadItem(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the map holds a cached item and the device is connected, even if its path
     * turns out empty and nothing is done; otherwise it returns false. An existing file is deleted
     * in the background and the item is reset only once that succeeds; a file that is already gone
     * resets the item at once without a DELETED broadcast.
     */
    public final boolean deleteItem(final String key) {
        if (cache != null && key != null && key.length() > 0
                && ConnectivityChecker.isConnected() && cache.isCached(key)) {
            final String filename = cache.getPath(key);
            if (filename != null && filename.length() > 0) {
                if ((new File(filename)).exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

                        @Override
                        public void onDeleteComplete(boolean succeeded) {
                            // On success the item is marked as not saved and READY before DELETED
                            // is broadcast; on failure it keeps its state and an error with the
                            // path is sent.
                            if (succeeded) {
                                setItemSaved(key, false);
                                setItemStatus(key, CacheItem.State.READY);
                                broadcastDeleted(key, filename);
                            } else {
                                broadcastErrorMessage(key,
                                        getString(R.string.unable_to_delete_file, filename));
                            }
                        }

                    });

                    task.execute(filename);
                } else {
                    cache.setSaved(key, false);
                    cache.setStatus(key, CacheItem.State.READY);
                }
            }
            return true;
        }
        return false;
    }

    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.nordadex.dugem.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordadex.dugem.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.nordadex.dugem.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordadex.dugem.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Without a map this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    /**
     * Without a map this and the next three getters report false or an empty string.
     */
    public final boolean hasItem(String key) {
        return cache != null ? cache.contains(key) : false;
    }

    public final boolean isItemCached(String key) {
        return cache != null ? cache.isCached(key) : false;
    }

    public final String getItemPath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    public final String getItemFileName(String key) {
        return cache != null ? cache.getFileName(key) : "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new CacheBinder wrapping this service.
        return new CacheBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, rather than onBind, when a client binds
        // again later.
        return true;
    }

    @Override
    public void onCreate() {
        // broadcastManager is set first because the receivers and every broadcast helper depend on
        // it.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; the channel is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache", getString(
                            R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A missing map or the shared EMPTY instance is replaced by a new map of default size;
        // either way the status callback is attached afterwards.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        cache.statusCallback = statusCallback;

        // Each receiver is created and registered only if the field is null, so a repeated
        // onCreate on the same instance does not register twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.nordadex.dugem.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.nordadex.dugem.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.nordadex.dugem.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.nordadex.dugem.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.nordadex.dugem.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nordadex.dugem.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.nordadex.dugem.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.nordadex.dugem.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver and loader receivers resets the names they match against,
                // so no stale request blocks a new save or load.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.nordadex.dugem.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.nordadex.dugem.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.nordadex.dugem.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.nordadex.dugem.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loaderFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.nordadex.dugem.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.nordadex.dugem.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.nordadex.dugem.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no result reaches the service while it is being torn
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This runs after savingFilename was cleared, so a save still running for the current file
        // does not block this final save.
        saveCurrentCache();

        // The map is detached from the service's callbacks and dropped; a copy registered in the
        // static caches stays there, and later setter calls do nothing.
        if (cache != null) {
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is read without a null check, so each start intent must carry one;
        // START_NOT_STICKY below means the system does not restart the service with a null intent.
        final String action = intent.getAction();

        // START and SET_ITEM do nothing beyond starting the service, which runs onCreate if it was
        // not running.
        if (action.equals("com.nordadex.dugem.AudioCache.action.START")) {
        } else if (action.equals("com.nordadex.dugem.AudioCache.action.SAVE_CACHE")) {
            String filename = intent
                    .getStringExtra("com.nordadex.dugem.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file; with no current file the
            // name stays empty and the save does nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            final boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.nordadex.dugem.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE saves even when nothing
            // changed.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }

        } else if (action.equals("com.nordadex.dugem.AudioCache.action.LOAD_CACHE")) {
            String filename = intent
                    .getStringExtra("com.nordadex.dugem.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // Uses the same fallback; an empty name makes loadCache return without starting the
            // loader.
            loadCache(filename);

        } else if (action.equals("com.nordadex.dugem.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.nordadex.dugem.AudioCache.action.DOWNLOAD")) {
            final String key = intent.getStringExtra(
                    "com.nordadex.dugem.extra.FROM_URI");

            final boolean overwrite = intent.getBooleanExtra(
                    "com.nordadex.dugem.extra.OVERWRITE", false);

            final boolean autoplay = intent.getBooleanExtra(
                    "com.nordadex.dugem.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent
                    .getParcelableExtra("com.nordadex.dugem.extra.AUTOPLAY_INTENT");

            // The result of download is not reported back to the sender of the intent.
            download(key, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.nordadex.dugem.AudioCache.action.DELETE")) {
            final String key = intent.getStringExtra(
                    "com.nordadex.dugem.extra.FROM_URI");

            // The result of deleteItem is likewise not reported back to the sender.
            deleteItem(key);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

}
