/*
 * Sets a track as the system ringtone, notification sound or alarm sound on the IntentService
 * worker thread, one start at a time. It reads the item, asset folder and sound type from the
 * intent, then copies the audio bytes into the matching public directory, using openAudio to
 * choose between asset, cached download and network. Next it registers the file in the MediaStore
 * with the type flags and makes the new entry the default for that type. If every step succeeds, a
 * local broadcast with the type and uri follows. Any IOException or RuntimeException instead gives
 * an error broadcast carrying the exception message. Each outcome also shows a toast via
 * showToast.
 */
package com.nordadex.dugem;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and makes it the default sound of its type. The outcome is broadcast locally as
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * A Parcelable AudioItem. If it is absent, reading its uri throws a NullPointerException,
	 * which is caught and ends in the error broadcast.
	 */
	public static final String EXTRA_AUDIO_ITEM = "com.nordadex.dugem.SetRingtoneService.AUDIO_ITEM";
	/**
	 * Only used for asset items, as the assets subfolder that holds the file.
	 */
	public static final String EXTRA_AUDIO_FOLDER = "com.nordadex.dugem.SetRingtoneService.AUDIO_FOLDER";
	/**
	 * A RingtoneManager type constant, read from the start intent and put back into both result
	 * broadcasts.
	 */
	public static final String EXTRA_RINGTONE_TYPE = "com.nordadex.dugem.SetRingtoneService.RINGTONE_TYPE";
	/* Sent with RINGTONE_SET: the MediaStore uri of the new sound. */
	public static final String EXTRA_RINGTONE_URI = "com.nordadex.dugem.SetRingtoneService.RINGTONE_URI";
	/* Sent with ERROR. */
	public static final String EXTRA_MESSAGE = "com.nordadex.dugem.SetRingtoneService.MESSAGE";

	public static final String BROADCAST_RINGTONE_SET = "com.nordadex.dugem.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.nordadex.dugem.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		// The name is given to the worker thread.
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// An intent without a type is treated as a ringtone request.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		String directory;
		String typeColumn;
		int labelRes;
		// Any value other than notification or alarm falls to the ringtone branch, and type is
		// rewritten there. For example, a type of 7 becomes TYPE_RINGTONE, so the broadcast and
		// the default setting use the same type as the folder.
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				typeColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
				labelRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				typeColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
				labelRes = R.string.alarm_sound;
				break;
			default:
				type = RingtoneManager.TYPE_RINGTONE;
				directory = Environment.DIRECTORY_RINGTONES;
				typeColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
				labelRes = R.string.ringtone;
				break;
		}
		// Resolved before the try block so that the error toast can name the sound type too.
		String label = getString(labelRes);

		try {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// The result is not checked. If the folder cannot be made, the FileOutputStream below
			// throws an IOException, which leads to the error path.
			dir.mkdirs();
			// Named after the base name of the item's uri, so setting the same track again
			// overwrites the earlier copy.
			File file = new File(dir, AudioItem.getBaseName(item.uri));
			// Both streams are closed before the file is registered, whether the copy succeeds or
			// throws.
			try (InputStream in = openAudio(item, folder); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			}

			String path = file.getAbsolutePath();
			Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			// An earlier entry for the same file is replaced.
			getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Guessed from the file extension only, and may be null when the extension is unknown.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(typeColumn, true);
			Uri uri = getContentResolver().insert(contentUri, values);
			// A null uri means no row was added. Throwing here routes the failure to the same
			// error broadcast as an I/O error.
			if (uri == null) {
				throw new IOException("MediaStore did not add " + path);
			}

			// A SecurityException from the settings write is a RuntimeException, so it also ends
			// in the error broadcast.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

			Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
			broadcast.putExtra(EXTRA_RINGTONE_URI, uri.toString());
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
			showToast(getString(R.string.sound_set, item.title, label));
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			Intent broadcast = new Intent(BROADCAST_ERROR);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
			// String.valueOf turns a null message into "null", so the extra is always present.
			broadcast.putExtra(EXTRA_MESSAGE, String.valueOf(e.getMessage()));
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
			showToast(getString(R.string.unable_to_set_sound, label));
		}
	}

	/**
	 * A bundled file from assets, else the downloaded copy in the cache, else the remote file.
	 */
	private InputStream openAudio(AudioItem item, String folder) throws IOException {
		// Prefixed with the folder when that is non-empty. For example, folder "tracks" and uri
		// "a.mp3" open "tracks/a.mp3".
		if (item.isAsset()) {
			String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
			return getAssets().open(path);
		}
		// The map loaded for the shared cache file. If it is not loaded, or the uri is not cached
		// there, the track is fetched over HTTP.
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		if (cache != null && cache.isCached(item.uri)) {
			return new FileInputStream(cache.getPath(item.uri));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
		// An HTTP error status makes getInputStream throw an IOException, which becomes the error
		// broadcast.
		return connection.getInputStream();
	}

	/**
	 * The service runs on a worker thread; the toast is shown from the main thread.
	 */
	private void showToast(final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The application context is used because the service may already be destroyed
				// when the posted toast runs.
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}
}
