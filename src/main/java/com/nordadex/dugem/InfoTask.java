package com.nordadex.dugem;

import android.os.AsyncTask;

/**
 * Base of the track info lookups. The result goes to the callback on the main thread; a cancelled
 * task reports nothing, because AsyncTask then calls onCancelled instead.
 */
abstract class InfoTask<Params> extends AsyncTask<Params, Void, MediaItem> {

	final TaskCallback<MediaItem> callback;

	InfoTask(TaskCallback<MediaItem> callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(MediaItem result) {
		// There is no null check, so callback must be set.
		callback.onComplete(result);
	}
}
