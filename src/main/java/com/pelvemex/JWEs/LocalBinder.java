package com.pelvemex.JWEs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to the screens that bind it.
 * A screen reads the service through serviceRef.get(). The
 * services return a ServiceBinder, which is a LocalBinder.
 */
public class LocalBinder<T> extends Binder {
	
	/** the bound service, held weakly so a binder kept by the system does not keep it alive */
	public final WeakReference<T> serviceRef;
	
	public LocalBinder(T service){
		serviceRef = new WeakReference<T>(service);
	}
}
