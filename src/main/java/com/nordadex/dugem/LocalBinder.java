package com.nordadex.dugem;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder for a service bound in the same process. The client reads the service back through
 * serviceRef.
 */
public class LocalBinder<S> extends Binder {

	public final WeakReference<S> serviceRef;

	public LocalBinder(final S service) {
		// Weak, so holding the binder does not keep the service alive; get() can return null.
		serviceRef = new WeakReference<>(service);
	}
}
