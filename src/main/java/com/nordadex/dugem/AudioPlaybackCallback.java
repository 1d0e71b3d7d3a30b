/*
 * Resolver callback bound to one Audio143982 and AudioItem. On success it shows that item's track
 * info with the resolved media. On error codes -3 or -1 it stores the URL in lastFailedUrl, and
 * other codes are ignored.
 */
package com.nordadex.dugem;

final class AudioPlaybackCallback implements MediaResolver.Callback {

	final Audio143982 audio;
	final AudioItem item;

	AudioPlaybackCallback(final Audio143982 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResolved(final MediaItem mediaItem) {
		audio.showTrackInfo(item, mediaItem);
	}

	@Override
	public final void onFailed(final String url, final int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			audio.lastFailedUrl = url;
		}
	}
}
