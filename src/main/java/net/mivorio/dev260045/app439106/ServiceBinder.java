/*
 * Lets a bound client reach its service without the binder itself keeping the service alive.
 */
package net.mivorio.dev260045.app439106;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's services hand to their clients: it holds a weak reference to the
 * service, which a client reads through {@link #reference}.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Its get() returns null once the service has been collected, so a client checks the result
     * before use.
     */
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
