package com.nordadex.dugem;

import android.media.MediaMetadataRetriever;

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
		String uri = params[0];
		try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			String u = uri.toLowerCase();
			if (u.startsWith("http://") || u.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			return title != null && title.length() > 0 ? new MediaItem(title) : MediaItem.empty();
		} catch (Exception e) {
			return MediaItem.empty();
		}
	}
}
