package com.nordadex.dugem;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audio143982 audio;

	TrackInfoErrorTask(final Audio143982 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// The GETTING_TRACK_INFO dialog is closed first, so the error toast is not left behind an
		// open dialog.
		audio.removeDialog(Audio143982.GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
