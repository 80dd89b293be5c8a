/*
 * Lets a bound client reach the service object through a weak reference, so the binder never keeps
 * the service reachable.
 */
package com.pelvemex.JWEs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioCacheService (and AudioService) return from onBind.
 * A screen reads the service through serviceRef.get().
 */
public class ServiceBinder<T> extends Binder {
	
	/** the bound service, held weakly so a binder kept by the system does not keep it alive */
	public final WeakReference<T> serviceRef;
	
	public ServiceBinder(T service){
		// get() returns null once the service has been collected, so callers must check it.
		serviceRef = new WeakReference<T>(service);
	}
}
