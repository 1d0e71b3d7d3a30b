/*
 * Runnable that closes the GETTING_TRACK_INFO dialog and fills the audio's info fields. Title and
 * description come from the item, while artist, album, year and shoutcast are set blank. It then
 * applies the fields, marks track info as showing and opens the TRACK_INFO dialog.
 */
package com.nordadex.dugem;

final class ShowTrackInfoTask implements Runnable {

	final Audio143982 audio;
	final AudioItem item;

	ShowTrackInfoTask(final Audio143982 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio143982.GETTING_TRACK_INFO);
		Audio143982.prepareTrackInfo(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;

		Audio143982.applyTrackInfo(audio);

		// The flag is set before updateTrackInfoState runs, as in TrackInfoLoadCallback.
		audio.showingTrackInfo = true;
		Audio143982.updateTrackInfoState(audio);
		audio.showDialog(Audio143982.TRACK_INFO);
	}
}
