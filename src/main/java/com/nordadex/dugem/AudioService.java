/*
 * Plays one playlist's tracks through a single MediaPlayer and reports its state to the screens by
 * local broadcast. Start intents carry commands: PLAY may name another playlist, which waits as
 * pending until the manager's playlistLoaded call posts it back to the main thread and plays it.
 * startItem releases the old player and chooses a source, bundled asset, cached copy or remote
 * uri; onPrepared starts playback and setState then moves the service into the foreground and
 * schedules the one-second position updates. A track's completion advances the playlist, and any
 * player error stops playback and broadcasts a message.
 */
package com.nordadex.dugem;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Bound and started service that plays the items of a playlist with a MediaPlayer: a bundled
 * asset, the downloaded copy from the audio cache, or a remote file or live stream. Commands come
 * as intent actions; state, position, title and errors go out as local broadcasts. Everything but
 * playlistExpanded, which the playlist manager calls from its worker thread, runs on the main
 * thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The current value is mirrored into the playlist's playerState and broadcast by name in
     * STATE_CHANGED.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * Set to 1 when the playlist manager loads or expands this service's playlist; the screen sets
     * it back to 0 once it has handed the service the new list.
     */
    public int playlistChangeState;

    /**
     * The running instance, so the playlist manager can reach it through the static calls.
     */
    private static AudioService instance;

    /**
     * Bound to the main looper, so playlistLoaded can post field changes from the manager's worker
     * thread and the position updates run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem loadedItem;
    /**
     * Set only in onPrepared and cleared in releasePlayer; isLoaded needs it, so seeking, position
     * and duration are ignored while Preparing.
     */
    private boolean prepared;
    /**
     * True when the source is the remote uri itself, not a bundled asset or a cached copy.
     */
    private boolean streaming;
    private boolean resumeFromSaved;
    private int playerType;
    private State state = State.Stopped;

    /**
     * A PLAY intent for a playlist this service does not hold waits here until the manager has
     * loaded that playlist.
     */
    private String pendingPlaylistId;
    /**
     * -1 means no index was given, which play() turns into the current index or 0.
     */
    private int pendingIndex = -1;

    /**
     * Reschedules itself every second while Playing; setState removes it on each change, so no
     * more than one chain of updates is queued at a time.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == State.Playing) {
                broadcastPosition(getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    public String getPlayAction() {
        return "com.nordadex.dugem.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.nordadex.dugem.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.nordadex.dugem.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.nordadex.dugem.audio.action.NEXT";
    }

    public String getPrevAction() {
        return "com.nordadex.dugem.audio.action.PREV";
    }

    /**
     * Called by the playlist manager on its worker thread once it has loaded a playlist. A PLAY
     * that waits for this playlist is played now; for the service's own playlist the change is
     * only flagged.
     */
    public static void playlistLoaded(final Playlist loaded) {
        // Read once into a local so the check and the post use the same instance even if onDestroy
        // clears the field meanwhile.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A waiting PLAY for this id wins: the loaded playlist replaces the held one
                    // and the stored index is played, where -1 means the current index or 0.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        int index = service.pendingIndex;
                        service.pendingPlaylistId = null;
                        service.pendingIndex = -1;
                        service.playlist = loaded;
                        service.playlistChangeState = 1;
                        service.play(index);
                    } else if (loaded.isSame(service.playlist)) {
                        service.playlistChangeState = 1;
                    }
                }
            });
        }
    }

    /**
     * Called by the playlist manager with the playlist it has just expanded.
     */
    public static void playlistExpanded(Playlist expanded) {
        final AudioService service = instance;
        // Only the int flag is written here; the playlist and player are left untouched, so
        // nothing needs posting to the main thread.
        if (service != null && expanded != null && expanded.isSame(service.playlist)) {
            service.playlistChangeState = 1;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered so the static calls from the playlist manager reach this instance; onDestroy
        // clears it.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Notifications on API 26 and later need their channel before startForeground uses it;
        // each onCreate creates it again under the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_playback", getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: after the process is killed the service is not restarted just to
        // receive a null intent.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        final String action = intent.getAction();
        // Kept from an earlier command when the extra is absent, and echoed in each STATE_CHANGED
        // broadcast.
        playerType = intent.getIntExtra("com.nordadex.dugem.extra.PLAYER_TYPE", playerType);
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra("com.nordadex.dugem.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.nordadex.dugem.extra.PLAYLIST_ID");
            // Example: holding playlist "A", a PLAY with id "B" and index 3 stores "B" and 3 and
            // sends the load intent; once playlistLoaded("B") runs on the main thread, play(3)
            // starts. Without a load intent the command is dropped; a missing id or the held id
            // plays in the current playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not this service's playlist: have the manager load it, then play on
                // playlistLoaded.
                PendingIntent loadIntent = intent.getParcelableExtra(
                        "com.nordadex.dugem.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    pendingPlaylistId = playlistId;
                    pendingIndex = index;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                        pendingIndex = -1;
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // next returns false when there is no further item, and then nothing changes.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startItem(playlist.getCurrentItem());
            }
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                startItem(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        // A newer instance may already be registered; only this one's own entry is cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Plays the item at index, or with -1 resumes a pause or plays the current index (0 when
     * there is none). The loaded item, when paused, is resumed rather than restarted.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: paused on a loaded track, play(-1) just resumes it; when stopped with current
        // index -1, it plays index 0.
        if (index == -1) {
            if (state == State.Paused && isLoaded()) {
                resume();
                return;
            }
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // An explicit index naming the paused track (same uri) resumes from the pause point
        // instead of restarting it.
        if (state == State.Paused && isLoaded() && AudioItem.isSame(item, loadedItem)) {
            resume();
        } else {
            startItem(item);
        }
    }

    private void startItem(AudioItem item) {
        // releasePlayer clears loadedItem, prepared and streaming, so the new item must be set
        // after it, not before.
        releasePlayer();
        loadedItem = item;
        setState(State.Preparing);
        broadcast("com.nordadex.dugem.broadcast.TRACK_CHANGED");
        // Screens learn of the new track and its title before the source is even prepared.
        broadcastNowPlayingText();

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "songs" and uri "a.mp3" give the asset path "songs/a.mp3"; a
                // null or empty folder uses the uri alone.
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // Only a map AudioCacheService holds in memory for "audio_cache.dat" is consulted;
                // the cached copy is used only when it is marked saved and the file still exists,
                // otherwise the remote uri is played and flagged as streaming.
                AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
                if (map != null && map.isCached(item.uri) && new File(map.getPath(item.uri)).exists()) {
                    player.setDataSource(map.getPath(item.uri));
                } else {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            }
            // Asynchronous: onPrepared starts playback later, and until then the state stays
            // Preparing.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A source that cannot be set stops playback and sends the error broadcast naming the
            // track's title.
            e.printStackTrace();
            fail(item);
        }
    }

    private void resume() {
        // Expects a prepared player; both callers check isLoaded first.
        player.start();
        setState(State.Playing);
    }

    private void pause() {
        // Ignored unless playing, so a pause while Preparing leaves the pending start in place.
        if (state == State.Playing && player != null) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void fail(AudioItem item) {
        // Stops first, so listeners get the Stopped state before the ERROR broadcast.
        stop();
        Intent intent = new Intent("com.nordadex.dugem.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordadex.dugem.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, item != null ? item.title : ""));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        loadedItem = null;
        prepared = false;
        streaming = false;
    }

    /**
     * Playing puts the service in the foreground, Paused and Stopped remove it with its
     * notification, and Preparing leaves that as it was.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }

        handler.removeCallbacks(positionUpdater);
        if (newState == State.Playing) {
            // Called on every move to Playing, which also refreshes the notification's title for
            // the new track.
            startForeground(R.id.audio_playback_notification, buildNotification());
            handler.postDelayed(positionUpdater, 1000);
        } else if (newState == State.Paused || newState == State.Stopped) {
            stopForeground(true);
        }

        Intent intent = new Intent("com.nordadex.dugem.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordadex.dugem.extra.STATE", newState.name());
        intent.putExtra("com.nordadex.dugem.extra.PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, Audio143982.class), 0);
        return new NotificationCompat.Builder(getApplicationContext(), "audio_playback")
                .setContentTitle(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent("com.nordadex.dugem.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordadex.dugem.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent("com.nordadex.dugem.broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordadex.dugem.extra.SEEK_POSITION", position);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Flagged before start so isLoaded holds by the time setState broadcasts Playing.
        prepared = true;
        mp.start();
        setState(State.Playing);
    }

    /**
     * At a track's end the playlist advances by its repeat and shuffle modes; at the end of the
     * list the player stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            startItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterward and the playlist does not advance.
        fail(loadedItem);
        return true;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        // "" when nothing is loaded, for example after a stop or an error.
        return item != null && item.title != null ? item.title : "";
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumeFromSaved(boolean resumeFromSaved) {
        this.resumeFromSaved = resumeFromSaved;
    }

    /**
     * The item whose source is in the player, or null.
     */
    public AudioItem getCurrentItem() {
        return loadedItem;
    }

    public int getCurrentPosition() {
        // -1 while preparing, stopped or after an error.
        return isLoaded() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isLoaded() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isLoaded() {
        return player != null && prepared;
    }

    public boolean isStreaming() {
        return loadedItem != null && streaming;
    }

    public void seekTo(int position) {
        if (isLoaded()) {
            player.seekTo(position);
            // Broadcast at once rather than waiting up to a second for the next scheduled update.
            broadcastPosition(position);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Defaults used when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Stored on the playlist object, so the mode stays with that playlist; with no playlist
        // the call has no effect.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
