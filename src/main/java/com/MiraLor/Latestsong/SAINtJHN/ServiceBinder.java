package com.MiraLor.Latestsong.SAINtJHN;

import android.os.Binder;

/**
 * Hands a service to the clients bound to it in the same process.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
