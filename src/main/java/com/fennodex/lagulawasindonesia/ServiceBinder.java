/*
 * Passes the service to clients through a WeakReference, so the binder alone does not keep the
 * service alive; get() returns null once the service is gone.
 */
package com.fennodex.lagulawasindonesia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service hands to its clients, holding the service weakly.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
