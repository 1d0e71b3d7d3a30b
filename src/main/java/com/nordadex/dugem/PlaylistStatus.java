package com.nordadex.dugem;

/**
 * The state of the playlist manager's last operation, kept by name in its shared preferences.
 */
public enum PlaylistStatus {
	/**
	 * Constants are kept by name, so renaming one changes what is stored.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING
}
