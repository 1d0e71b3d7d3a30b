/*
 * Fetches a live stream server's status page in the background and turns it into a MediaItem that
 * holds the song title and six numeric counters. The first parameter is the stream URL, which
 * supplies the protocol, host and port. A network failure, a page without seven fields, or a
 * non-numeric counter each give MediaItem.empty(). The callback is handed to InfoTask.
 */
package com.nordadex.dugem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page /7.html on the stream's host and port. Its body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * inside HTML tags; the song title may itself hold commas.
 */
final class StreamInfoTask extends InfoTask<String> {

	private static final int TIMEOUT_MILLISECS = 5000;
	// Such servers answer /7.html to browsers.
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

	StreamInfoTask(TaskCallback<MediaItem> callback) {
		super(callback);
	}

	@Override
	protected MediaItem doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			URL streamUrl = new URL(params[0]);
			URL url = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			connection = (HttpURLConnection) url.openConnection();
			// Connecting and each read give up after five seconds, so a silent server ends in the
			// empty item.
			connection.setConnectTimeout(TIMEOUT_MILLISECS);
			connection.setReadTimeout(TIMEOUT_MILLISECS);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					body.write(buffer, 0, n);
				}
			}
			// Tags are stripped before splitting, so "<body>3,1,9,100,5,128,A, B</body>" becomes
			// "3,1,9,100,5,128,A, B". The split limit of 7 then leaves "A, B" whole as the title.
			String text = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim();
			String[] fields = text.split(",", 7);
			if (fields.length != 7) {
				return MediaItem.empty();
			}
			MediaItem item = new MediaItem(fields[6].trim());
			item.listeners = Integer.parseInt(fields[0].trim());
			item.status = Integer.parseInt(fields[1].trim());
			item.peakListeners = Integer.parseInt(fields[2].trim());
			item.maxListeners = Integer.parseInt(fields[3].trim());
			item.uniqueListeners = Integer.parseInt(fields[4].trim());
			item.bitrate = Integer.parseInt(fields[5].trim());
			return item;
		} catch (IOException | NumberFormatException e) {
			return MediaItem.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
