package com.nordadex.dugem;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audio143982 audio;

	TrackInfoErrorTask(final Audio143982 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// The dialog 3 is closed first, so the error toast is not left behind an open dialog.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
