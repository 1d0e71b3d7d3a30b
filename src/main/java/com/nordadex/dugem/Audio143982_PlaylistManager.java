/*
 * Runs playlist load, expand and save commands one at a time on a background worker thread, and
 * reports each outcome through local broadcasts. Progress is stored both in a volatile field and
 * as a status name in private shared preferences, so the static query helpers can check it from
 * other components. The last loaded or expanded playlist is kept in a static field that is shared
 * by the save and expand commands, so an expand or save only has something to act on after a load
 * or a setCurrentPlaylist call. Cancel commands are caught in onStartCommand on the calling
 * thread, which marks the running loader or expander as cancelled while the worker thread is still
 * busy.
 */
package com.nordadex.dugem;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio143982_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.nordadex.dugem.Audio143982.PlaylistManager.action.";
	private static final String BROADCAST_PREFIX = "com.nordadex.dugem.Audio143982.PlaylistManager.broadcast.";
	/**
	 * The preferences file name also serves as the key prefix that getKeyPrefix returns.
	 */
	private static final String PREFERENCES_FILE = "com.nordadex.dugem.Audio143982.PlaylistManager";

	/* Intent actions (incoming commands)
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	/**
	 * Cancel works in onStartCommand; by the time it reaches onHandleIntent there is nothing left
	 * to do.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	
	/* Intent broadcasts (outgoing announcements)
	 */
	/* Sent with the file name and the playlist id when a playlist was loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	/* Sent with the status and the file name when no playlist could be loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	/* Sent with the file name when a playlist was saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/* Sent with the id of the expanded playlist.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * Carries the status name at the time it is sent, plus the file name and playlist id when they
	 * are known.
	 */
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";


	
	/*
	 * Intent extras -- these are passed as extras to intents sent to broadcast
	 * or to receive commands.
	 */
	/* Intent extra keys */
	public static final String EXTRA_PREFIX = "com.nordadex.dugem.PlaylistManager.extra.";
	/**
	 * When this extra is absent, a load uses one day; a value of 0 or less turns the age check
	 * off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/* Save the playlist (after expanding) once expansion is done:
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// default maximum age of a stored playlist: one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	/**
	 * Static, so the playlist outlives a single intent and this service instance for as long as
	 * the process runs.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them from the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel command; after that, later load and expand commands handled by this
	 * instance report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates a PlaylistManager (Intent)Service, setting the name as required by
	 * the Service constructor.
	 */
	public Audio143982_PlaylistManager() {
		// The IntentService uses this name for its worker thread.
		super("Audio143982_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio143982_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Age 0 turns off the staleness check in loadPlaylist, so a stored playlist of any age is
		// accepted.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return loadIntent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, finds no file or is too old; the status
	 * field records which. Example: with maxAge 86400000 and a timestamp two days old, the age is
	 * 172800000, which exceeds the limit, so the status becomes STALE and null is returned. A
	 * timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		this.loader = new Playlist.PlaylistFile();
		Playlist pl = null;
		if (loader != null) {
			try {
				// The time is taken before loading, so the length of the load does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && loader.state != Playlist.PlaylistFile.LoaderState.FAILED) {
					long ageMilliSecs = now -  loader.timestamp;
					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return pl;
					}
					pl = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist before the caller sends
					// BROADCAST_PLAYLIST_LOADED.
					AudioService.playlistLoaded(pl);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * Returns UNKNOWN if no status was ever written; a stored string that is not an enum name
	 * makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = ctx.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			String statusName = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			s = PlaylistStatus.valueOf(statusName);
		}
		return s;
	}
	
	public static String getKeyPrefix() {
		return PREFERENCES_FILE + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio143982_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast that
	 * carries the file name as given.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Sets the field that broadcastError and onDestroy read, and persists the same value for the
	 * static query helpers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a status query right after setStatus already sees the new
	 * value.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers must call setStatus before this to report the right
	 * reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return Audio143982_PlaylistManager.currentPlaylist;
	}

	/**
	 * Works from any component with a context, because it reads the persisted status and not the
	 * instance field.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Each broadcast depends on this; onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// if it's loading or expanding, stop it
		if (status != PlaylistStatus.SAVING && loader != null) {
			// make sure to stop it if we can
			if (loader.state == Playlist.PlaylistFile.LoaderState.PENDING
					|| loader.state == Playlist.PlaylistFile.LoaderState.RUNNING) {
				// A loader is cancelled only while pending or running, and never when the status
				// is SAVING, so a save in progress is left to finish.
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null) {
			// make sure to stop it if we can
			if (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
					|| expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
				// Stops an expansion that is pending or running when the service is destroyed.
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/* Runs on the worker thread of the IntentService.
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Intents arrive one at a time in order, so a load, expand and save queued together
			// run in that sequence.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit, while createLoadIntent sends 0 so no
				// limit applies.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist pl = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked after the load because onStartCommand can set these
					// flags while loadPlaylist is running.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (pl != null) {
							if (pl != null) {
								Intent afterLoadIntent = new Intent();
								afterLoadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								afterLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only after a successful load; a
								// failed load keeps the previous one.
								Audio143982_PlaylistManager.currentPlaylist = pl;
								afterLoadIntent.putExtra(EXTRA_FILENAME, filename);
								afterLoadIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								broadcastManager.sendBroadcast(afterLoadIntent);
							}
						} else {
							// no playlist was returned
							Intent afterLoadIntent = new Intent();
							afterLoadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							afterLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name gives the reason, such as STALE or NOT_FOUND.
							afterLoadIntent.putExtra(EXTRA_STATUS, status.name());
							afterLoadIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(afterLoadIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				// Expanding needs a current playlist; without one the command ends at
				// ERROR_EXPANDING with no ids.
				Playlist exPl = Audio143982_PlaylistManager.currentPlaylist;
				String oldPlaylistId = null;
				if (exPl != null) {
					oldPlaylistId = exPl.id;
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typeId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist newPl = null;
					// A cancel received before this command started stops it before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, exPl.id);
						return;
					} else if (exPl != null) {
						// start expanding from the resource arrays given in the intent
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(exPl.id, exPl.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descs = res.getStringArray(descId);
								String[] types = res.getStringArray(typeId);
								// Copying these settings keeps the expanded playlist's source,
								// repeat mode, start index and shuffle mode the same as the old
								// playlist's.
								expander.source = exPl.source;
								expander.repeatMode = exPl.repeatMode;
								expander.startIndex = exPl.startIndex;
								expander.shuffleMode = exPl.shuffleMode;
								newPl = expander.expand(files, titles, descs, types).getPlaylist();
							}
						}
					}
					// The expander may have been cancelled from the main thread during expand.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, exPl.id);
						return;
					}
					if (newPl != null) {
						// tell the audio service that the old playlist was expanded
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the old playlist, and only afterwards is
						// currentPlaylist switched to the new one.
						AudioService.playlistExpanded(exPl);
						if (newPl != null) {
							Intent afterExpandIntent = new Intent();
							afterExpandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							afterExpandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio143982_PlaylistManager.currentPlaylist = newPl;
							afterExpandIntent.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
							broadcastManager.sendBroadcast(afterExpandIntent);
						}
						if (saveAfterExpanding) {
							// Saves the expanded playlist under the file name given in the expand
							// intent.
							savePlaylist(newPl, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist is current, savePlaylist reports ERROR_SAVING.
				savePlaylist(Audio143982_PlaylistManager.currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// just stop
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because a cancel queued for onHandleIntent would only run after the
			// current work had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// stop running work, if any
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// just stop afterwards
				stopSelf();
			}
		}
		// The parent queues every intent, cancel included, for onHandleIntent on the worker
		// thread.
		return super.onStartCommand(intent, flags, startId);
	}


}
