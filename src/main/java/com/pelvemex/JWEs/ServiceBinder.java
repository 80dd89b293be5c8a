package com.pelvemex.JWEs;

/**
 * The binder that AudioCacheService (and AudioService) return
 * from onBind; read it as a ServiceBinder or a LocalBinder.
 */
public class ServiceBinder<T> extends LocalBinder<T> {
	
	public ServiceBinder(T service){
		super(service);
	}
}
