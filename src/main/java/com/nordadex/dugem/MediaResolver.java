/*
 * Callback for a lookup: resolved item, or failed url and error code.
 */
package com.nordadex.dugem;

final class MediaResolver {

	interface Callback {
		void onResolved(MediaItem mediaItem);

		void onFailed(String url, int errorCode);
	}
}
