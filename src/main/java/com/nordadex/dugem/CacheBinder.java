package com.nordadex.dugem;

/**
 * The binder AudioCacheService hands to its clients.
 */
public class CacheBinder<T> extends LocalBinder<T> {

	/**
	 * The service is held only weakly, through LocalBinder's serviceRef.
	 */
	public CacheBinder(final T service) {
		super(service);
	}
}
