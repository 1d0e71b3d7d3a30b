/*
 * Callback that turns a loaded TrackInfo into the Audio143982 info fields for one item. Title and
 * description come from the item, and artist, album and year come from the info. The fields are
 * then applied and the TRACK_INFO dialog is opened.
 */
package com.nordadex.dugem;

final class TrackInfoLoadCallback implements TrackInfoCallback {

	final Audio143982 audio;
	final AudioItem item;

	TrackInfoLoadCallback(final Audio143982 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {
		// The GETTING_TRACK_INFO dialog is removed before the TRACK_INFO dialog is shown.
		audio.removeDialog(Audio143982.GETTING_TRACK_INFO);
		Audio143982.prepareTrackInfo(audio);
		audio.infoTitle = item.title;
		// A null info gives empty strings rather than nulls, the same values ShowTrackInfoTask
		// uses.
		if (info != null) {
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
			audio.infoYear = info.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;

		Audio143982.applyTrackInfo(audio);

		audio.showingTrackInfo = true;
		Audio143982.updateTrackInfoState(audio);
		audio.showDialog(Audio143982.TRACK_INFO);
	}
}
