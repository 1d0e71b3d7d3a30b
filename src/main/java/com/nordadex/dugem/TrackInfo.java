package com.nordadex.dugem;

/**
 * The tags loaded for a track, shown in the track info dialog.
 */
final class TrackInfo {
	/**
	 * Plain public fields; each stays null until something assigns it.
	 */
	public String artist;
	public String album;
	public String year;
}
