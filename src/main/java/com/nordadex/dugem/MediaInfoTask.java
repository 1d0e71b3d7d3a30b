package com.nordadex.dugem;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the embedded title of a remote file, or of a file by its path.
 */
final class MediaInfoTask extends InfoTask<String> {

	MediaInfoTask(TaskCallback<MediaItem> callback) {
		super(callback);
	}

	@Override
	protected MediaItem doInBackground(String... params) {
		// Only the first parameter is read.
		String uri = params[0];
		// release(), not close(): close() is of API 29, and the app runs from API 16.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Lower-cased only to test the scheme; the uri itself is passed on unchanged.
			String u = uri.toLowerCase();
			if (u.startsWith("http://") || u.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			return title != null && title.length() > 0 ? new MediaItem(title) : MediaItem.empty();
		} catch (Exception e) {
			// Any failure gives empty(), the same as a missing title, so callers cannot tell the
			// two apart.
			return MediaItem.empty();
		} finally {
			try {
				// Frees the retriever on every path.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
