/*
 * Binder subclass that hands a local service to clients bound in the same process.
 */
package com.mivorio.dev914653.app1066587;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; bound clients take the service from it. The
 * reference is weak so that a client holding the binder does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // get on this reference returns null once the service is collected, so clients must check
        // before use.
        serviceReference = new WeakReference<T>(service);
    }
}
