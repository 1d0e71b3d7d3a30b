/*
 * Receives a track's TrackInfo once its tags are loaded.
 */
package com.nordadex.dugem;

interface TrackInfoCallback {
	void onTrackInfoLoaded(TrackInfo info);
}
