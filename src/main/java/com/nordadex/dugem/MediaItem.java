package com.nordadex.dugem;

/**
 * What a track info task found: the song title (a file's embedded title, a stream's current song)
 * and, for a live stream, the server's status numbers. The shared empty() instance means that
 * nothing was found.
 */
final class MediaItem {

	/**
	 * Shared by every empty() caller, so its public counters must stay unwritten.
	 */
	private static final MediaItem EMPTY = new MediaItem("");

	public int status;
	public int listeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String songTitle;

	MediaItem(String songTitle) {
		// null becomes "", so getSongTitle() never returns null.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	public String getSongTitle() {
		return songTitle;
	}

	public static MediaItem empty() {
		return EMPTY;
	}
}
