/*
 * Receives the single result of an asynchronous task, such as a MediaItem.
 */
package com.nordadex.dugem;

interface TaskCallback<T> {
	void onComplete(T result);
}
