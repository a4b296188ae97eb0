/*
 * Hands bound clients the service through serviceRef. Clients must expect get() to return null
 * once the service has been collected.
 */
package com.TalleLor.djmananaoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the service itself; the reference is weak so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
