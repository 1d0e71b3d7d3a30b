package com.nordadex.dugem;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded title of a bundled file.
 */
final class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

	AssetInfoTask(TaskCallback<MediaItem> callback) {
		super(callback);
	}

	@Override
	protected MediaItem doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		// release(), not close(): close() is of API 29, and the app runs from API 16.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			// A null or empty title tag gives MediaItem.empty(), as does any exception while
			// reading.
			return title != null && title.length() > 0 ? new MediaItem(title) : MediaItem.empty();
		} catch (Exception e) {
			return MediaItem.empty();
		} finally {
			try {
				retriever.release();
				// The descriptor is closed here on success and on failure, so callers must not use
				// it after the task.
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
