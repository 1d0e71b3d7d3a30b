/*
 * Runs an audio playlist screen. It builds or loads a playlist, binds to a playback service and a
 * cache service, and mirrors their state in the on-screen controls and track list. Playback
 * commands go out as service intents built from the audio service's action strings. State,
 * position, title and error news come back as local broadcasts, which inner receivers turn into
 * button, seek bar, time and title updates. Playlist loading, expansion and saving are handed to a
 * playlist manager service, whose broadcasts swap in a new playlist and sync it with the service's
 * copy, while a background task reconciles each track's cache entry with the files on storage and
 * with the player. The lifecycle order matters: onStart binds and registers the receivers, and
 * onStop saves, cancels the cache task, unbinds and unregisters them.
 */
package com.nordadex.dugem;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Besides the lifecycle, the activity handles clicks on the control bar, taps on list rows and the
 * per-row context menu built by the playlist adapter, so one object receives all three kinds of
 * callback.
 */
public class Audio143982 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Comparing it
     * with the no_track string tells whether a real track title is on screen, and it is saved
     * across recreation.
     */
    private String statusText;
    /**
     * Position of this class name in the activity_000_classes array, found in onCreate. It stays
     * -1 when the class is not listed and feeds the fallback share text.
     */
    int activityIndex = -1;

    /**
     * Ringtone kind waiting on a permission answer: 1 for ringtone, 2 for notification sound, 3
     * for alarm, matching the context menu group ids. It also serves as the runtime permission
     * request code, and -1 means nothing is pending.
     */
    private int pendingType = -1;
    /**
     * Playlist index that the pending ringtone request applies to. It is set and cleared together
     * with pendingType.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one already on
     * screen instead of queuing another.
     */
    private Toast toast = null;

    /**
     * Tint for the enabled controls and the text in the control bar. applyThemeColors replaces it
     * with a theme-derived or swatch colour.
     */
    private int activeColor = 0xDfffffff;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyThemeColors derives
     * it from activeColor.
     */
    private int inactiveColor = 0xDfffffff;

    /**
     * Set when the playback service connects and only nulled in onDestroy. Every use checks it for
     * null, because before the first connection it is unset.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop unbinds. It keeps onStart from binding a second
     * time while a connection is still on its way.
     */
    private boolean bindRequested = false;
    private AudioServiceReceiver audioReceiver;

    /**
     * Cache service instance taken from its binder on connection. The context menu and the sync
     * task read per-track download state and progress from it.
     */
    private AudioCacheService cacheService;
    /**
     * Set from bindService's return value, so it is true as soon as a bind was started, before the
     * cache service has connected.
     */
    private boolean cacheBound = false;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * These flags decide both which context menu entries are added and whether their handlers act.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Applies the playback service's local broadcasts to the controls. Broadcasts are dropped
     * unless the service is on a playlist with the same definition as this screen's, so playback
     * started elsewhere never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Before the service connects, audioService is null and this check drops every
            // broadcast.
            if (! isPlayingThisPlaylist()) {
                return;
            }
            // The STATE extra must hold the name of an AudioService.State constant, since valueOf
            // accepts nothing else.
            if ("com.nordadex.dugem.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.nordadex.dugem.extra.STATE");
                intent.getIntExtra("com.nordadex.dugem.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(state)) {
                    case Playing:
                        // Playing refreshes the whole control bar so the seek bar range and total
                        // time match the track that just started.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        break;
                    // Paused keeps the play button visible and flashes the current time to show
                    // playback is on hold.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                    case Stopped:
                        // onStop clears progressBar, so the seek bar is looked up again before it
                        // is reset.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinker();
                        // The title is blanked only when a real track title shows. If the no_track
                        // text is already on screen, it is left in place.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button. The title is read from the service
                    // directly, because the now-playing broadcast may not have arrived yet.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each one can show the player's new
                // state for its track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.nordadex.dugem.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.nordadex.dugem.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.nordadex.dugem.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string. If the service is Stopped
                // while a title such as a track name is showing, a non-empty text is replaced by
                // an empty string, so the old title clears instead of a stale name staying up.
                String text = intent.getStringExtra("com.nordadex.dugem.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped) {
                    // Stopped while a track title is still showing: clear the now-playing text.
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.nordadex.dugem.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here.
            } else if ("com.nordadex.dugem.broadcast.ERROR".equals(action)) {
                // The error message takes the title's place, and a broadcast without a message
                // leaves the title alone.
                String msg = intent.getStringExtra("com.nordadex.dugem.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.nordadex.dugem.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.nordadex.dugem.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's answers. A loaded or expanded list replaces this screen's
     * playlist, a list that could not be loaded starts an expansion, and an expansion error stops
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An intent without an action matches none of the branches and is ignored.
            if (action == null) {
                return;
            }

            if ("com.nordadex.dugem.Audio143982.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Capture current state.
                boolean isCurrentPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));
                // The modes are read before the swap, so the user's saved shuffle and repeat
                // choices override whatever the loaded file holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();

                // The manager passes the finished list through a static slot instead of the
                // intent. A null slot leaves the current playlist and view untouched.
                Playlist listFromService = Audio143982_PlaylistManager.getCurrentPlaylist();
                if (listFromService != null) {
                    playlist = listFromService;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    // syncServicePlaylist moves the new list's current index onto the track the
                    // service is really playing before the service receives the list.
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateIndicators();
                    // The loaded list is written back, so the mode values applied just above are
                    // stored with it.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistChangeState = 0;
                    }
                    updateControls();
                    // After the swap the time display resumes blinking if the service is paused on
                    // this list, the same as after a fresh connection.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinker();
                    }
                }
            } else if ("com.nordadex.dugem.Audio143982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist.  The expansion will save the playlist.
                expandPlaylist();
            } else if ("com.nordadex.dugem.Audio143982.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same capture as in the loaded branch. This branch does not save, because
                // expandPlaylist asked the manager to save after expanding.
                boolean isCurrentPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();

                Playlist listFromService = Audio143982_PlaylistManager.getCurrentPlaylist();
                if (listFromService != null) {
                    playlist = listFromService;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateIndicators();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistChangeState = 0;
                    }
                }
                // The spinner is hidden even when the manager's slot is empty, so an expansion
                // always ends with the refresh action back to normal.
                hideRefreshProgress();
            } else if ("com.nordadex.dugem.Audio143982.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do here.
            } else if ("com.nordadex.dugem.Audio143982.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING stops the
                // spinner, and other error statuses leave it as it is.
                String statusStr = intent.getStringExtra("com.nordadex.dugem.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * True while the track info dialog is up. The dialog's OK button and cancel clear it, and it
     * is saved so the dialog can come back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * View inflated for the track info dialog in onCreateDialog. onPrepareDialog fills its
     * sections, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is reset to 0 for each new info, read from the live
     * view when state is saved, and reapplied after recreation.
     */
    int trackInfoScrollY;
    /**
     * Dialog ids passed to showDialog and removeDialog. TRACK_INFO shows the details, and
     * GETTING_TRACK_INFO shows a spinner while they are fetched.
     */
    static final int TRACK_INFO = 2;
    static final int GETTING_TRACK_INFO = 3;
    /**
     * Texts shown by the track info dialog. They are filled by showTrackInfo and kept in the saved
     * state bundle.
     */
    String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
    /**
     * Track whose info is being fetched. It is saved in the bundle, so a lookup cut off by
     * recreation starts again when the progress dialog is prepared.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup. The progress dialog's cancel and onDestroy cancel it, and showTrackInfo
     * clears it once a result arrives.
     */
    InfoTask infoLoadTask;
    /**
     * URI of the last live stream whose lookup came back empty. It is read and written from
     * several callbacks and saved across recreation.
     */
    volatile String lastFailedUrl;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is this app's LocalBinder, whose serviceRef holds the playback service.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();
            // Resume blinking the time display if the service is paused on this playlist.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    startBlinker();
                }
            }

            // A non-empty service playlist with the same definition replaces this screen's copy,
            // so index changes made by the service show in the list. A different non-empty
            // playlist is left playing and this screen keeps its own list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        // Same playlist definition.  Share the service's instance.
                        playlist = servicePlaylist;
                        audioService.playlistChangeState = 0;
                        audioService.setResumeFromSaved(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet.  Give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playlistChangeState = 0;
                    audioService.setResumeFromSaved(false);
                }

                // A track requested by the launching intent's AutoPlayTrack extra is played once
                // both playlist and service exist. The index is cleared so a reconnect does not
                // start it again.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoExpandPending = false;
                } else if (autoExpandPending) {
                    playTrackAt(0);
                    autoExpandPending = false;
                }
            }

            // Reload the shuffle and repeat indicators, since the service's playlist
            // may have been picked up by this activity.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;

            // Switch the service over to the shared cache file, saving any other open cache first.
            // The cache service keeps one open cache file at a time. Switching to the shared file
            // saves and releases any other file first, so its entries are not lost.
            if ("audio_cache.dat".length() > 0) {
                if (cacheService.cache != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.openCache("audio_cache.dat", true);
                        } else {
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.releaseCache(cacheService.currentFilename);
                            cacheService.openCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.openCache("audio_cache.dat", false);
                }
            }

            // Merge this activity's own cache file into the shared one.
            // This activity's own cache file is merged into the shared one only once. It is
            // skipped when it is already merged or when it is the open file. The loader is told to
            // delete the file after merging.
            if ("Audio143982_cache.dat".length() > 0
                    && !AudioCacheService.isMarkedNotFound(cacheService, "Audio143982_cache.dat")
                    && !"Audio143982_cache.dat".equals(cacheService.currentFilename)) {
                // The merge runs in AudioCacheLoader, started from the cache service's context,
                // and the extra asks it to delete this activity's file once merged.
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.nordadex.dugem.extra.FILENAME", "Audio143982_cache.dat");
                intent.putExtra("com.nordadex.dugem.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // A new sync task runs after every cache connection, once the shared cache is open, so
            // the list's download marks match the files on storage. onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio143982.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    private AudioCache cacheLoader;

    private boolean blinkVisible = false;
    /**
     * Each run flips the current time text between visible and invisible. startBlinker posts the
     * first run, and stopBlinker ends the runs and forces the text visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Created with the activity, so posted work runs on the UI thread. The info lookup callbacks
     * use it to touch dialogs and fields.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service position once a second. It reschedules itself only while the service is
     * playing, so a pause or stop ends the loop. A position of -1 means unknown, so the bar is set
     * to that value and the time reads "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        // Set the progress to the bad pos, so the progress bar
                        // is reset.
                        progressBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The control views are found lazily and cached. onStop clears titleView and progressBar, so
     * they are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    protected RecyclerView recyclerView;
    private SeekBar progressBar;
    /**
     * Cache sync task started by the cache connection. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    protected LinearLayoutManager layoutManager;

    /**
     * True when the playlist comes from the manager by loading or expanding, rather than being
     * built straight from resources. It is saved across recreation and decides saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoExpandPending;
    private boolean retainedForConfigChange;

    /**
     * Refresh menu item. It is null until the menu exists, or when refresh is not offered.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request that came before the refresh item existed. onCreateOptionsMenu
     * replays it, and the flag is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Keeps the refresh action in the options menu. It is set only for playlists that can be
     * expanded.
     */
    private boolean needRefreshAction;

    /**
     * Playlist shown in the list. After connecting it may be the very object the service holds, so
     * changes to one are seen by the other.
     */
    private Playlist playlist;
    /**
     * Track index requested by the launching intent, or -1. Whichever of updatePlaylistView or
     * onServiceConnected first has both playlist and service acts on it.
     */
    private int autoPlayIndex = -1;

    /**
     * Builds the share text for a track as "Title (Artist, Album, Year)", leaving out missing
     * parts and adding the URI for remote items. For example, title "Song", artist "A", no album
     * and year "1999" give "Song (A, 1999)". With no title the URI alone is used, and with neither
     * the format gets an empty string.
     */
    private String buildListeningText(AudioItem ai) {
        // Format: Title (Artist, Album, Year), leaving out unknown values.
        String trackInfo = "";
        if (ai != null) {
            String title = ai.title;
            if (title != null && title.length() > 0) {
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    // The closing parenthesis is added only when at least one of artist, album or
                    // year was present.
                    title += ')';
                }
                if (ai.isRemote()) {
                    if (title.length() > 0) {
                        title += ' ';
                    }
                    title += ai.uri;
                }
                trackInfo = title;
            } else {
                String uri = ai.uri;
                if (uri != null && uri.length() > 0) {
                    trackInfo = ai.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Records the ringtone kind and index first, because the answer may arrive later in
     * onRequestPermissionsResult or in a dialog callback. The kind is also the request code, so
     * the result maps back to it. When storage access is already granted, the track is set at once
     * and the pending values are cleared.
     */
    private void requestStoragePermissionThenSet(final int type, final int index) {
        pendingType = type;
        pendingTrackIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation, then request the permission if the user agrees.
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK asks the system for the permission. Any other button, or
                                // cancelling the dialog, drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio143982.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingType
                                        );
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio143982.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted.
            switch (type) {
                // Group ids 1 to 3 from the context menu map to the three RingtoneManager types.
                case 1:
                    setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAs(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermissionThenSet and name the ringtone kind.
     * An empty grantResults array, as when the request is interrupted, sets nothing. The pending
     * values are cleared in every case, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the manager service to load the saved playlist file, limited to the given age. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxElapsedMillisecs) {
        Intent intent = new Intent("com.nordadex.dugem.Audio143982.PlaylistManager.action.LOAD",
                null, this, Audio143982_PlaylistManager.class);
        intent.putExtra("com.nordadex.dugem.PlaylistManager.extra.FILENAME", "Audio143982_playlist.json");
        intent.putExtra("com.nordadex.dugem.PlaylistManager.extra.MAX_AGE_MILLISECS", maxElapsedMillisecs);
        startService(intent);
    }

    /**
     * Task callbacks call this with the lookup result. The pending task and item are cleared
     * first, so a later cancel of the progress dialog has no task to cancel. The dialog work is
     * posted to the UI thread.
     */
    void showTrackInfo(AudioItem item, MediaItem mediaInfo) {
        infoLoadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO);
                    // A null result and the shared empty MediaItem, compared by identity, both
                    // give a title-only dialog.
                    if (mediaInfo == null || mediaInfo == MediaItem.empty()) {
                        infoTitle = item.title;
                        infoArtist = "";
                        infoAlbum = "";
                        infoYear = "";
                        infoShoutcast = "";
                    } else {
                        // With stream details, the item title is followed by two line separators
                        // and the current song title, and a stream status block lists online
                        // state, listeners, peak and maximum listeners and bitrate. Artist, album
                        // and year stay blank in both cases.
                        String nl = System.getProperty("line.separator");
                        infoTitle = item.title;
                        if (mediaInfo.getSongTitle().length() > 0) {
                            infoTitle += nl + nl + mediaInfo.getSongTitle();
                        }
                        infoArtist = "";
                        infoAlbum = "";
                        infoYear = "";
                        infoShoutcast = getString(mediaInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                nl +
                                getString(R.string.metadata_current_listeners, mediaInfo.listeners, mediaInfo.uniqueListeners) +
                                nl +
                                getString(R.string.metadata_peak_listeners, mediaInfo.peakListeners) +
                                nl +
                                getString(R.string.metadata_max_listeners, mediaInfo.maxListeners) +
                                nl +
                                getString(R.string.metadata_bitrate, mediaInfo.bitrate);
                    }
                    infoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Showing TRACK_INFO leads to onPrepareDialog, which fills and shows or hides
                    // each section from the fields set above.
                    showDialog(TRACK_INFO);
                    // A stream whose lookup found nothing is not looked up again.
                    if (item.type.isLiveStream() && mediaInfo == MediaItem.empty() && isNewFailedUrl(item.uri)) {
                        lastFailedUrl = item.uri;
                    }
                }
            });
        }
    }

    /**
     * The steps of showTrackInfo, for the tasks and callbacks that fill the info fields themselves.
     * The lookup is over: the pending task and item are cleared so a cancel does not act on it.
     */
    static void prepareTrackInfo(Audio143982 audio) {
        audio.infoLoadTask = null;
        audio.pendingItem = null;
    }

    /**
     * A new set of info fields is shown from the top.
     */
    static void applyTrackInfo(Audio143982 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * An info dialog that is showing keeps its view: it is moved to the scroll position of the
     * info it shows now. Nothing is done while no info dialog is showing.
     */
    static void updateTrackInfoState(Audio143982 audio) {
        if (audio.showingTrackInfo && audio.trackInfoView != null) {
            View scrollView = audio.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, audio.trackInfoScrollY);
            }
        }
    }

    /**
     * Removes the progress dialog. onPrepareDialog posts it when there is no pending item, so the
     * removal runs after preparing has returned.
     */
    private static class DismissTrackInfoDialog implements Runnable {
        private Audio143982 instance;

        DismissTrackInfoDialog(Audio143982 inst) {
            instance = inst;
        }

        @Override
        public void run() {
            if (instance != null) {
                instance.removeDialog(GETTING_TRACK_INFO);
            }
        }
    }

    /**
     * Passes the result of a media or asset info lookup, together with its track, to
     * showTrackInfo.
     */
    private static class MediaInfoCallback implements TaskCallback<MediaItem> {
        private Audio143982 activity;
        private AudioItem item;

        MediaInfoCallback(Audio143982 act, AudioItem item) {
            activity = act;
            this.item = item;
        }

        @Override
        public void onComplete(MediaItem result) {
            activity.showTrackInfo(item, result);
        }
    }

    /**
     * Passes a live stream lookup result, together with its track, to showTrackInfo.
     */
    private static class StreamInfoCallback implements TaskCallback<MediaItem> {
        private Audio143982 instance;
        private AudioItem item;

        StreamInfoCallback(Audio143982 instance, AudioItem item) {
            this.instance = instance;
            this.item = item;
        }

        @Override
        public void onComplete(MediaItem result) {
            instance.showTrackInfo(item, result);
        }
    }

    /**
     * True for a non-null URI that differs from the last failed stream. A null URI gives false, so
     * such a stream is never looked up and its dialog shows only the basic info.
     */
    private boolean isNewFailedUrl(String currentUrl) {
        return (currentUrl != null && ! currentUrl.equals(lastFailedUrl));
    }

    /**
     * Applies the mode to both this screen's copy and the service's copy. On shuffle, the service
     * takes the local shuffle order when the sizes match or its item list is empty, so both agree
     * on the sequence. For example, a local order of 5 against 5 service items is copied, while 7
     * service items make the service shuffle on its own.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = newMode;
                if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean synced = false;
                    if (playlist != null) {
                        // If the arrays work out, copy our local list
                        // shuffle, otherwise shuffle the service's list on its own.
                        if (playlist != null &&
                            playlist.shuffleOrder != null &&
                                (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                                playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            synced = true;
                        }
                    }
                    if (! synced) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        // Update the indicator and save the new mode.
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by name under PLAYLIST_MODE, which getShuffleMode reads
                // before any playlist value. commit writes it before returning.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        // Show the toast.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable. Every other mode restores the
     * plain shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (newMode) {
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first, then the local copy. The mode name is saved under REPEAT_MODE so
     * getRepeatMode prefers it later.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        // Show the toast.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and OFF use the plain repeat
     * drawable with the active and inactive tints.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (newMode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The modes come from the getters, so saved preferences win over the values held by the
     * playlist.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button argument. Back or
     * a touch outside the dialog goes to the cancel listener instead.
     */
    private void showPermissionRationale(String msg,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Audio143982.this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Playing counts only when the service is on this
     * playlist, so playback of another list leaves the play button showing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static so the background sync task can call it. It needs a bound cache service, a non-empty
     * name and an existing file at the service's cache path.
     */
    private static boolean isCachedFileAvailable(Audio143982 activity, String fileName) {
        return activity.cacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Opens the system screen where the user grants this package the right to change system
     * settings. The answer arrives in onActivityResult under REQ_WRITE_SETTINGS, and the pending
     * kind and index set by showWriteSettingsRationale carry the request through.
     */
    private void requestWriteSettingsPermissionThenSet(final int type, final int index) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:com.nordadex.dugem"));
        startActivityForResult(intent, REQ_WRITE_SETTINGS);
    }

    /**
     * Identifies the write-settings screen's answer in onActivityResult.
     */
    private static final int REQ_WRITE_SETTINGS = 50;

    /**
     * The result code is not used. canWriteSettings is asked directly, and when the right is
     * granted the storage permission step runs with the pending values. Otherwise the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the request, then explains why changing system settings is needed. OK moves on to the
     * settings screen, and any other answer drops the request.
     */
    private void showWriteSettingsRationale(final int type, final int index) {
        pendingType = type;
        pendingTrackIndex = index;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                requestWriteSettingsPermissionThenSet(type, index);
                                break;

                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Gives newPlaylist to the service after moving its current index to the track the service is
     * actually on. If the service holds a list with a different definition, it returns early and
     * the service keeps its own list. For example, with a service index of -1 and a current item
     * whose URI equals an entry at index 1 apart from case, and no equal item, the new list's
     * current index becomes 1.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                Playlist current = playlist;
                // Compared against the playlist field, not the argument. The callers assign the
                // new list to that field before calling.
                boolean same = true;
                // Two distinct objects that match in every field, the current index included, count
                // as the same. No index reconciliation is needed then.
                if (current != servicePlaylist) {
                    // instanceof is false for null, so a missing local playlist counts as
                    // different.
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.title, current.title)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.origin, current.origin)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.updateMode, current.updateMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.className, current.className)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)
                                || servicePlaylist.getCurrentIndex() != current.getCurrentIndex()) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when its item is the one being
                    // played. Otherwise the new list is searched, first for an equal item, then
                    // for a URI match ignoring case.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the service's current item in the new playlist, first as the
                        // same item, then by its URI.
                        index = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && newPlaylist.items != null) {
                            int size = newPlaylist.items.size();
                            for (int x = 0; x < size; x++) {
                                if (currentItem.equals(newPlaylist.items.get(x))) {
                                    index = x;
                                    break;
                                }
                            }
                            if (index == -1 && currentItem.uri != null) {
                                for (int x = 0; x < size; x++) {
                                    if (currentItem.uri.equalsIgnoreCase(newPlaylist.items.get(x).uri)) {
                                        index = x;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // An index still at -1, or outside the new list, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied whenever the service had a playlist,
                // including the case where nothing else differed.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistChangeState = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means the active tint comes from the toolbar theme. If that theme is missing
     * too, the previous active tint stays. The inactive tint is derived from the active one
     * through the theme, or equals it when no theme resolves. The indicators get the inactive tint
     * here whatever their mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.obtainColors(this, toolbarThemeId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainColors(this, toolbarThemeId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, a track that is not a
     * live stream, and telephony for ringtones. It then asks SetRingtoneService to apply the track
     * with its folder and kind, and any failed check shows a long toast. An index of -1 gives the
     * could-not-get-item message.
     */
    private void setTrackAs(int index, int type) {
        if (isExternalStorageMounted() == false) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                } else {
                    boolean canSet = true;
                    boolean wifiOnly = (! hasTelephony());
                    // A device whose phone type is none cannot ring, so only the ringtone kind is
                    // refused there. Notification and alarm sounds still go through.
                    if (wifiOnly && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        canSet = false;
                    }
                    if (canSet) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.nordadex.dugem.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.nordadex.dugem.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.nordadex.dugem.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have labels, and any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeLabel(int type) {
        int strRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                strRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(strRes);
    }

    /**
     * False until the service connects and while either playlist is missing. Otherwise the
     * definitions are compared with isSame, not the object identity.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSame(audioService.getPlaylist()));
    }

    /**
     * The default SEQUENTIAL is used when the key is absent, so this returns null only when
     * getPrefs gives null. A stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences pref = getPrefs();
        Playlist.ShuffleMode newMode;
        if (pref != null) {
            newMode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            newMode = null;
        }
        return newMode;
    }

    /**
     * Order of preference: saved setting, then this playlist's mode, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same as the shuffle lookup, with OFF as the default when nothing is stored.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences pref = getPrefs();
        Playlist.RepeatMode newMode;
        if (pref != null) {
            newMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            newMode = null;
        }
        return newMode;
    }

    /**
     * Order of preference: saved setting, then this playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void updateControls() {
        // The seek bar is looked up on every call, because onStop clears the cached reference.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            // Without a service on this playlist, the controls go idle: the bar is disabled and
            // zeroed, the times read "0:00", the title shows no_track and the rows are redrawn.
            if (audioService == null || isPlayingThisPlaylist() == false) {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                progressBar.setEnabled(true);
                if (audioService.isLoaded()) {
                    progressBar.setMax(audioService.getDuration());
                    // The service's text is used only when no title is set or the placeholder
                    // shows, so a title already set by a broadcast or an error stays.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows "0:00".
                    setTotalTimeText((duration != -1 ? TimeFormatter.format(duration) : "0:00"));
                    // The one-second progress poll starts only while the service is playing.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // A service that has not loaded a track yet keeps the bar at 0 and the
                    // previous maximum.
                    progressBar.setProgress(0);
                }
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. The service seeks only when it plays this
                        // playlist, while the time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated before the view lookup, so the text is kept for saving even when
        // the view is missing.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array that onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Seeds the manager with a playlist built here that has no tracks set, only its id, update
     * mode, current shuffle and repeat modes and owner class. The intent then gives the resource
     * array ids the manager expands into tracks. The manager saves afterwards, and the spinner
     * runs until PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.nordadex.dugem.Audio143982.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio143982_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.id = "Audio143982/playlist_0";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // setCurrentPlaylist must come before startService, because the manager reads the static
        // slot when it handles the intent.
        Audio143982_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.nordadex.dugem.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio143982_track_files);
        intent.putExtra("com.nordadex.dugem.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio143982_track_titles);
        intent.putExtra("com.nordadex.dugem.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio143982_track_descriptions);
        intent.putExtra("com.nordadex.dugem.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio143982_track_types);
        intent.putExtra("com.nordadex.dugem.PlaylistManager.extra.FILENAME",
                "Audio143982_playlist.json");
        intent.putExtra("com.nordadex.dugem.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The adapter is created on first use, with this activity as context and both listeners, and
     * later calls only swap in the playlist. A requested track is played only when the service is
     * stopped, or paused on another list, so current playback is not cut into. The request is
     * cleared either way.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the starting position, if any.
        restoreListPosition();

        // Autoplay a requested track.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isSamePlaylist =
                        playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                isSamePlaylist == false)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoExpandPending) {
                boolean isSamePlaylist =
                        playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                isSamePlaylist == false)) {
                    playTrackAt(0);
                }
            }
            // Runs whenever playlist and service both exist. Without a service, autoPlayIndex
            // survives for onServiceConnected.
            autoExpandPending = false;
        }
    }

    /**
     * The manager saves the playlist it finds in its static slot, so the slot is filled before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.nordadex.dugem.Audio143982.PlaylistManager.action.SAVE", null,
                this, Audio143982_PlaylistManager.class);
        intent.putExtra("com.nordadex.dugem.PlaylistManager.extra.FILENAME",
                "Audio143982_playlist.json");
        Audio143982_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, separate from the per-activity one used for list position. The
        // shuffle and repeat settings live here.
        return getSharedPreferences("com.nordadex.dugem.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the per-activity preferences, and the default 0 scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and it is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // playlist.playerState is written by name, so it must be set on any
                        // playlist present here.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Below Android 6.0 no special grant exists, so this is always true there. From 6.0 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this)) ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
    }

    /**
     * A missing telephony manager counts as having telephony. Only PHONE_TYPE_NONE is treated as a
     * device without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startBlinker() {
        if (blinker != null) {
            Blinker b = blinker;
            // The running flag keeps repeated calls, such as several Paused broadcasts, from
            // posting extra blink runs.
            if (!b.running) {
                b.handler.postDelayed(b.task, b.interval);
                b.running = true;
            }
        }
    }

    /**
     * A read-only mount counts as unavailable here, unlike in the cache sync task, because setting
     * a ringtone needs to write.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Before the menu exists there is no item to animate. startProgressWhenActionReady then
     * records the request, and onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Clears the deferred request too, so a menu created later does not start the spinner again.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Background colour of the control bar, taken from the toolbar's vibrant swatch.
     */
    private int toolbarColor;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Posted when an asset cannot be opened. It shows the track's own fields with no lookup
     * result.
     */
    private static class ShowTrackInfoFallback implements Runnable {
        private Audio143982 instance;
        private AudioItem originalItem;

        ShowTrackInfoFallback(Audio143982 inst, AudioItem item) {
            instance = inst;
            originalItem = item;
        }

        @Override
        public void run() {
            if (instance != null) {
                instance.showTrackInfo(originalItem, null);
            }
        }
    }

    /**
     * Background pass over the playlist that brings each track's cache entry in line with storage
     * and the player. It returns true when any entry changed, so onPostExecute redraws the list
     * only then. The pass stops early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio143982 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null &&
                    activity.cacheService != null) {
                // Unlike setTrackAs, a read-only mount still counts, since cached files only need
                // to be readable here.
                String storageState = Environment.getExternalStorageState();
                boolean mediaAvailable = (Environment.MEDIA_MOUNTED.equals(storageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState));
                boolean isOnline = ConnectivityChecker.isConnected();
                if (activity.audioService != null) {
                    AudioItem playingItem;
                    // When the service is on another playlist, the empty item stands for "nothing
                    // playing" on this list.
                    boolean onThisPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    if (onThisPlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    int n = activity.playlist.size();
                    for (int x = 0; x < n && ! isCancelled(); x++) {
                        AudioItem item = activity.playlist.getItem(x);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean matches;
                        // A track counts as the one playing when the base names of both URIs, from
                        // AudioItem.getBaseName, match ignoring case.
                        if (playingItem != null && item.uri != null && playingItem.uri != null) {
                            String itemBase = AudioItem.getBaseName(item.uri);
                            String playingBase = AudioItem.getBaseName(playingItem.uri);
                            matches = itemBase.equalsIgnoreCase(playingBase);
                        } else {
                            matches = false;
                        }
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // An entry marked available whose file is gone, or whose storage is
                            // unmounted, is marked unavailable. A DOWNLOADED entry not yet marked
                            // available gets the mark if its file exists, or falls back to NONE.
                            if (cacheItem.available) {
                                boolean itemIsAvailable = mediaAvailable && isCachedFileAvailable(activity, cacheItem.fileName);
                                if (! itemIsAvailable) {
                                    activity.cacheService.setAvailable(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                boolean itemIsAvailable = mediaAvailable && isCachedFileAvailable(activity, cacheItem.fileName);
                                if (itemIsAvailable) {
                                    activity.cacheService.setAvailable(url, true);
                                } else {
                                    activity.cacheService.setItemState(url, CacheItem.State.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.State cacheState = cacheItem.state;
                            // Queued downloads start only while online, and only for downloadable
                            // tracks that are not live streams.
                            if (isOnline && cacheState == CacheItem.State.QUEUED) {
                                // A queued download that hasn't started yet: start it now.
                                if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                    activity.cacheService.downloadItem(item.uri);
                                }
                            } else if (cacheState == CacheItem.State.PLAYING || cacheState == CacheItem.State.STREAMING) {
                                // An entry left marked playing or streaming for a track that is no
                                // longer playing here is reset to STOPPED.
                                if (! onThisPlaylist || ! matches) {
                                    activity.cacheService.setItemState(url, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The playing track's entry gets STREAMING, PLAYING or PAUSED from the
                        // service. When the service is neither playing nor paused, the entry keeps
                        // its state.
                        if (onThisPlaylist && matches) {
                            CacheItem.State markedStateAs;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    markedStateAs = CacheItem.State.STREAMING;
                                } else {
                                    markedStateAs = CacheItem.State.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                markedStateAs = CacheItem.State.PAUSED;
                            } else {
                                continue;
                            }
                            activity.cacheService.setItemState(url, markedStateAs);
                            changed = true;
                        }
                    }
                } else {
                    // No player, so only check which cached files are still available.
                    int n = activity.playlist.size();
                    for (int x = 0; x < n && ! isCancelled(); x++) {
                        AudioItem item = activity.playlist.getItem(x);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.available) {
                                boolean itemIsAvailable = mediaAvailable && isCachedFileAvailable(activity, cacheItem.fileName);
                                if (! itemIsAvailable) {
                                    activity.cacheService.setAvailable(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                boolean itemIsAvailable = mediaAvailable && isCachedFileAvailable(activity, cacheItem.fileName);
                                if (itemIsAvailable) {
                                    activity.cacheService.setAvailable(url, true);
                                } else {
                                    activity.cacheService.setItemState(url, CacheItem.State.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The result is the Boolean produced by doInBackground. A cancelled task, or one that
            // changed nothing, leaves the list as it is.
            Boolean result = (Boolean) o;
            if (! isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Type and title reported to the base activity's analytics hooks.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio143982_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause, so a later restore starts
        // from where the user left.
        saveListPosition();
        retainedForConfigChange = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the system keeps this instance's state across a configuration change, and
        // cleared again on the next pause.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets up the controls and list, restores saved dialog and title state, then gets a playlist.
     * If the manager is busy, its broadcast will deliver the list. An expandable playlist is
     * loaded from its saved file. Otherwise the list is built straight from the resource arrays
     * and shown at once. Theme colours are applied last, after the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title.
        setToolbarTitle(R.string.Audio143982_activity_title);

        // Set up the music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id of the inflated layout's root, so the music_controls id stays
            // findable for the swatch background.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Also do the same for secondary buttons.
        ImageButton secondaryButton = (ImageButton) findViewById(R.id.prev);
        if (secondaryButton != null) {
            secondaryButton.setOnClickListener(this);
        }
        secondaryButton = (ImageButton) findViewById(R.id.next);
        if (secondaryButton != null) {
            secondaryButton.setOnClickListener(this);
        }
        secondaryButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (secondaryButton != null) {
            secondaryButton.setOnClickListener(this);
        }
        secondaryButton = (ImageButton)  findViewById(R.id.indicator_repeat);
        if (secondaryButton != null) {
            secondaryButton.setOnClickListener(this);
        }

        // Set up the recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Matches the full class name against the package name plus each array entry. For example,
        // package "p" and entry "Audio143982" give "p.Audio143982".
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            boolean found = false;
            String myClassName = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            for (int x = 0, n = classNames.length; x < n; x++) {
                if (myClassName.equals(packagePrefix + classNames[x])) {
                    activityIndex = x;
                    found = true;
                    break;
                }
            }
            if (! found) {
                activityIndex = -1;
            }
        }

        boolean startingTrackInfo = false;
        // A showing info dialog or a saved pending item means a dialog will come back, and
        // startingTrackInfo then asks for a load with a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            startingTrackInfo = showingTrackInfo;
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                startingTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent incomingIntent = getIntent();
        if (incomingIntent != null) {
            // The track to play on open, or -1 when the intent does not ask for one.
            autoPlayIndex = incomingIntent.getIntExtra("AutoPlayTrack", -1);
            incomingIntent.getBooleanExtra("fromNotification", false);
        }

        autoExpandPending = false;

        // Make sure the playlist is loaded.
        if (Audio143982_PlaylistManager.isLoadingOrExpanding(this)) {
            // A playlist is being loaded or expanded; its broadcast will update this activity.
            if (savedInstanceState == null) {
                // On a first creation the flags are computed here. After recreation they were
                // already restored from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio143982_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // Load the saved playlist asynchronously.
                needRefreshAction = true;
                long maxElapsedMillisecs;
                if (showingTrackInfo || startingTrackInfo) {
                    maxElapsedMillisecs = 0l;
                } else {
                    // A normal open accepts a saved playlist up to one day old.
                    maxElapsedMillisecs = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxElapsedMillisecs);
            } else {
                // Build the playlist directly from the track resources.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.id = "Audio143982/playlist_0";
                expander.source = Playlist.Builder.Source.RESOURCES;
                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Audio143982_track_files);
                String[] titles = res.getStringArray(R.array.Audio143982_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio143982_track_descriptions);
                String[] types = res.getStringArray(R.array.Audio143982_track_types);
                expander.setTracks(files, titles, descriptions, types);

                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                // Update the playlist view.
                updatePlaylistView();
            }
        }

        // The volume keys change the music stream volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Use a sane default color.
        applyThemeColors(-1);
    }

    private int displayRotation = -1;

    /**
     * Each TRACK_INFO creation inflates a fresh view, and OK or cancel clears showingTrackInfo.
     * Cancelling GETTING_TRACK_INFO stops a running lookup and removes the dialog, so the next
     * showDialog creates and prepares it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section's heading, rule and text are shown only when its field is non-empty. A
        // missing title shows the no-title string instead.
        if (id == TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position once the text is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == GETTING_TRACK_INFO) {
            // Preparing the progress dialog is what starts a lookup, so every showDialog call,
            // including the one after recreation, begins a new one.
            AudioItem item = pendingItem;
            if (item != null) {
                // A live stream is looked up only when its URI has not failed before. A failed one
                // shows at once with the empty result, and because the URI is the same,
                // lastFailedUrl stays unchanged.
                if (item.type.isLiveStream()) {
                    if (isNewFailedUrl(item.uri)) {
                        pendingItem = item;
                        StreamInfoCallback streamCallback = new StreamInfoCallback(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        infoLoadTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, MediaItem.empty());
                    return;
                }
                pendingItem = item;
                MediaInfoCallback callback = new MediaInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    infoLoadTask = assetTask;
                    try {
                        String uri = item.uri;
                        // A lookup restored after recreation runs while the playlist is still
                        // loading: without its folder the file is not found, and the fallback
                        // below shows the track alone.
                        String folder = playlist != null ? playlist.folder : null;
                        // For example, folder "tracks" and URI "a.mp3" give "tracks/a.mp3", while
                        // a null or empty folder uses "a.mp3" alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoLoadTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                MediaInfoTask mediaTask = new MediaInfoTask(callback);
                infoLoadTask = mediaTask;
                mediaTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item, as when a cancel cleared it before recreation, removes the spinner
            // without a lookup.
            if (handler != null) {
                handler.post(new DismissTrackInfoDialog(this));
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared navigation helper whether the parent screen can be reached, passing the
        // "material" style name.
        return andromoHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onStart() {
        // Binds to the playback service once, with the START action and player type 0 in the bind
        // intent, then to the cache service. It registers the three receivers with the in-process
        // broadcast manager. updateControls runs before the new connection callback arrives, and
        // onServiceConnected refreshes the controls again.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;
            Intent playIntent = new Intent("com.nordadex.dugem.audio.action.START",
                    null, this, AudioService.class);
            // Player type 0 is sent with the bind request.
            playIntent.putExtra("com.nordadex.dugem.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (cacheBound == false) {
            // bindService returns true when the bind was started, so cacheBound is set before the
            // cache service connects.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Listen for changes in the playing of the audio
        // (e.g. progress updates, state changes, errors).
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.nordadex.dugem.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.nordadex.dugem.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.nordadex.dugem.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.nordadex.dugem.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.nordadex.dugem.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.nordadex.dugem.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.nordadex.dugem.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nordadex.dugem.Audio143982.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.nordadex.dugem.Audio143982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.nordadex.dugem.Audio143982.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.nordadex.dugem.Audio143982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.nordadex.dugem.Audio143982.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    private static boolean initialized = true;

    /**
     * Navigation helper shared by every instance of this class.
     */
    private static AndromoActivity.NavigationHelper andromoHelper = new AndromoActivity.NavigationHelper();

    /**
     * A vibrant swatch of -1 means none, and the control bar keeps its background. The accent
     * swatch goes to applyThemeColors, where -1 again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantSwatch, int accentSwatch) {
        if (vibrantSwatch != -1) {
            toolbarColor = vibrantSwatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentSwatch);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is on, the share item is forced into the toolbar with its icon. Otherwise
        // it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set, and a spinner request that
        // came before the menu is replayed now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Each time the menu opens, the shuffle and repeat submenus check the entry matching the
     * current modes. Any shuffle mode other than SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode existingMode = getShuffleMode();
                int checkedItemId = existingMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMenuItem = subMenu.findItem(checkedItemId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode existingMode = getRepeatMode();
                int checkedItemId;
                switch (existingMode) {
                    case OFF:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatMenuItem = subMenu.findItem(checkedItemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Playlist.ShuffleMode mode = null;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // There is no current track to go to; just show a message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The stop request goes through startService using the action string the
                    // running service reports.
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // Refresh the list.
                saveListPosition();
                // this will expand the playlist and save it.
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                // The repeat choices act only when a playlist exists. Without one, the item falls
                // through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // shuffle_mode_off falls through into the next case with mode already set, so only
                // shuffle_mode_on reaches the SHUFFLE default.
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                // And finish.
            case R.id.shuffle_mode_on:
                if (mode == null) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                }

                setShuffleMode(mode, null);
                break;

            case R.id.share:
                String msg = "";
                // The share text prefers the service's now-playing text, unless it is the no_track
                // placeholder, followed by the URI of a remote track. Without a loaded service,
                // the playlist's current track is used. An empty result falls back to the
                // activity's title.
                if (audioService != null && audioService.isLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            trackTitle.equals(getString(R.string.no_track)) == false) {
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (playingItem.isRemote()) {
                            if (msg.length() > 0) {
                                msg += ' ';
                            }
                            msg += playingItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    msg = buildListeningText(selectedItem);
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, activityIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Next and previous go to the service when it plays this playlist. Otherwise only the
        // local current index moves and the rows are redrawn, and with no playlist a toast
        // explains.
        if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.play) {
            // Play hands this screen's playlist to the service, then asks it to play the current
            // index, or 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistChangeState = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.nordadex.dugem.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.nordadex.dugem.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventAction();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle toggle flips between SEQUENTIAL and SHUFFLE and shows a toast for the
            // new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // with a toast each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * For expandable playlists, coming back to this screen resets the ads and refreshes the list.
     * An EXPANDED status expands again, and a SAVED status reloads a copy up to a day old. Other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio143982_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only when a lookup is running, so onCreate can tell from its
        // presence that the progress dialog must restart.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll is read from the live view, because trackInfoScrollY does not follow
                // the user's scrolling.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private void stopBlinker() {
        // The time text is forced visible so a stop in the middle of a blink does not leave it
        // hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding it.
        if (playlistExpandable && ! Audio143982_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also clears bindRequested, so the next onStart binds again. A bind that has not
        // connected yet is undone too.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so they are looked up again after a restart, and the
        // spinner is hidden because the menu may be rebuilt.
        titleView = null;
        progressBar = null;
        hideRefreshProgress();
    }

    /**
     * A running info lookup is cancelled, and the service reference is dropped with the activity.
     */
    @Override
    public void onDestroy() {
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The item id is the track's position and the group id is the action, both set in
     * onCreateItemContextMenu. Groups 1 to 3 set a ringtone kind after the write-settings and
     * storage permissions. 4 shares and 6 shows info. 11 to 13 and 19 manage downloads, 14 to 18
     * control playback, and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            boolean handled = true;
            switch (item.getGroupId()) {
                case 1:
                    // Do nothing.
                    if (! ringtoneAllowed) {
                        break;
                    }

                    // The right to change system settings is obtained first, with an explanation
                    // when missing. The storage permission follows.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, index);
                    } else {
                        showWriteSettingsRationale(1, index);
                    }
                    break;

                case 2:
                    // Do nothing.
                    if (! notificationAllowed) {
                        break;
                    }

                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, index);
                    } else {
                        showWriteSettingsRationale(2, index);
                    }
                    break;

                case 3:
                    // Do nothing.
                    if (! alarmAllowed) {
                        break;
                    }

                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, index);
                    } else {
                        showWriteSettingsRationale(3, index);
                    }
                    break;

                case 4:
                    // Do nothing.
                    if (! shareAllowed) {
                        break;
                    }

                    Intent shareIntent = null;
                    int errorMsgRes = -1;
                    if (playlist != null) {
                        // The share text comes from buildListeningText, with the activity's title
                        // as the fallback for an empty text.
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String msg = buildListeningText(shareItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(this, activityIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            errorMsgRes = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMsgRes = R.string.error_no_playlist;
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    } else if (errorMsgRes != -1) {
                        Toast.makeText(this, errorMsgRes, Toast.LENGTH_LONG).show();
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem pendingInfoItem = playlist.getItem(index);
                        if (pendingInfoItem != null) {
                            // Setting pendingItem before showDialog matters, because
                            // onPrepareDialog reads it to start the lookup.
                            pendingItem = pendingInfoItem;
                            showDialog(GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isDownloadable() && ! downloadItem.type.isLiveStream()) {
                            // Build a pending intent that lets the audio service load the
                            // playlist and play the item once it has been downloaded.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = downloadItem.title;
                            Intent playIntent = new Intent("com.nordadex.dugem.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.nordadex.dugem.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.nordadex.dugem.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.nordadex.dugem.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.nordadex.dugem.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio143982_PlaylistManager.getKeyPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.nordadex.dugem.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio143982_PlaylistManager.createLoadIntent(this,
                                    "Audio143982_playlist.json");
                            playIntent.putExtra("com.nordadex.dugem.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);

                            // Now start the download.
                            if (pendingIntent != null) {
                                // When the cache service is bound, it is called directly.
                                // Otherwise a DOWNLOAD intent with autoplay on starts it.
                                if (cacheService != null) {
                                    cacheService.download(downloadItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent autoPlay = new Intent("com.nordadex.dugem.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    autoPlay.putExtra("com.nordadex.dugem.extra.FROM_URI", downloadItem.uri);
                                    autoPlay.putExtra("com.nordadex.dugem.extra.AUTOPLAY", true);
                                    autoPlay.putExtra("com.nordadex.dugem.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(autoPlay);
                                }
                                getEventAction();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isDownloadable() && ! downloadItem.type.isLiveStream()) {
                            Intent downloadIntent = null;
                            // Download without playing, either directly on the bound cache service
                            // or through a DOWNLOAD intent with AUTOPLAY set to false.
                            if (cacheService != null) {
                                cacheService.downloadItem(downloadItem.uri);
                            } else {
                                downloadIntent = new Intent("com.nordadex.dugem.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.nordadex.dugem.extra.FROM_URI",
                                        downloadItem.uri);
                                downloadIntent.putExtra("com.nordadex.dugem.extra.AUTOPLAY", false);
                            }

                            if (downloadIntent != null) {
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem cancelItem =
                                    playlist.getItem(index);
                            if (cancelItem != null) {
                                // cancel the download.
                                String cancelUri = cancelItem.uri;
                                if (cacheService.cache != null &&
                                        cancelUri != null &&
                                        cancelUri.length() > 0) {
                                    // Only a queued or downloading entry is cancelled. The CANCEL
                                    // request names the URI, a timestamp and the current cache
                                    // file.
                                    CacheItem.State state = cacheService.cache.getState(cancelUri);
                                    if (state == CacheItem.State.QUEUED ||
                                            state == CacheItem.State.DOWNLOADING) {
                                        // Just cancel the download.
                                        Intent cancel = new Intent("com.nordadex.dugem.FileDownloader.action.CANCEL",
                                                null, cacheService.getApplicationContext(),
                                                FileDownloader.class);
                                        cancel.putExtra("com.nordadex.dugem.extra.FROM_URI", cancelUri);
                                        cancel.putExtra("com.nordadex.dugem.extra.TIMESTAMP", System.currentTimeMillis());
                                        cancel.putExtra("com.nordadex.dugem.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                        cacheService.startService(cancel);
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Do the same thing for both.  Play the selected item.
                    playTrackAt(index);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Only act if this track is the one loaded in the player.
                    if (audioService == null || playlist == null ||
                            playlist.isSame(audioService.getPlaylist()) == false ||
                            playlist.isCurrentIndex(index) == false) {
                        break;
                    }

                    audioService.playlistChangeState = 0;
                    audioService.setResumeFromSaved(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                    break;

                case 17:
                    if (audioService == null || playlist == null ||
                            playlist.isSame(audioService.getPlaylist()) == false ||
                            playlist.isCurrentIndex(index) == false) {
                        break;
                    }

                    audioService.playlistChangeState = 0;
                    audioService.setResumeFromSaved(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean progressReset = false;
                        // Rewinding the loaded track seeks the player to 0 and clears its saved
                        // progress. For any other track, only the saved progress is cleared, and
                        // only when the cache service is bound. The rows are redrawn only when
                        // something was reset.
                        if (playlist.isSame(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            // This track is loaded in the player: rewind it.
                            audioService.playlistChangeState = 0;
                            audioService.setResumeFromSaved(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemKey(index), 0);
                            }
                            progressReset = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(index), 0);
                            progressReset = true;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    AudioItem deleteItem;
                    if (playlist != null) {
                        deleteItem = playlist.getItem(index);
                    } else {
                        break;
                    }
                    if (deleteItem == null) {
                        break;
                    }
                    Intent deleteIntent = null;
                    // Deletes the downloaded file, either directly on the bound cache service or
                    // through a DELETE intent.
                    if (cacheService != null) {
                        cacheService.deleteItem(deleteItem.uri);
                    } else {
                        deleteIntent = new Intent("com.nordadex.dugem.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.nordadex.dugem.extra.FROM_URI",
                                deleteItem.uri);
                    }
                    if (deleteIntent != null) {
                        startService(deleteIntent);
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
            if (handled) {
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    private static String getEventAction() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The index is set on the playlist before the service receives it, so the service starts from
     * that track. The item is read through the adapter, and with no adapter or an index out of
     * range nothing is sent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistChangeState = 0;
            audioService.setResumeFromSaved(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.nordadex.dugem.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Look the title view up again on the next update.
            titleView = null;

            // If the service is not bound, the play intent is also used to bind, and the
            // connection callback then refreshes the controls.
            if (serviceBound == false) {
                // Bind to the service
                bindRequested = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                // Already bound: update the title and track progress on the controls.
                updateControls();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer in the list, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds each track's menu with the action as group id and the position as item id. Info
     * appears only for an existing track, and the ringtone entry needs telephony. Pause, resume
     * and stop depend on whether this track is loaded and not stopped. Rewind appears when the
     * track is loaded or has saved progress. Download entries depend on cache state: queued or
     * downloading offers cancel, cached offers delete, and anything else offers download and play
     * or download only.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || playlist.isValidIndex(position) == false) {
            return;
        }
        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        if (selectedItem == null) {
            return;
        }
        // Loaded means the service is on this playlist definition, this position is its current
        // index, and the service is not stopped.
        boolean loaded = audioService != null && playlist.isSame(audioService.getPlaylist())
                && playlist.isCurrentIndex(position) && ! audioService.isStopped();
        if (loaded && audioService.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else {
            boolean paused = loaded && audioService.isPaused();
            menu.add(paused ? 15 : 14, position, 0, paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
        }
        if (loaded) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (loaded || (audioService != null && cacheService != null && cacheService.getItem(selectedItem.uri).progress > 0)) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        if (selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream()) {
            CacheItem.State state = cacheService != null ? cacheService.getItem(selectedItem.uri).state : CacheItem.State.NONE;
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheService != null && cacheService.isItemCached(selectedItem.uri)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }
}
