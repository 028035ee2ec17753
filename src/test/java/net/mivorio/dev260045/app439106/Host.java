package net.mivorio.dev260045.app439106;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the tests: Robolectric only records the services that the app starts,
 * so this creates each started service once, as Android does, hands it every intent started for
 * it, registers the binders that bindService hands out, and runs the main looper.
 */
final class Host {
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The running instance of a service class, created (and made bindable) on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
            shadowOf(app()).setComponentNameAndServiceForBindService(
                    new ComponentName(app(), serviceClass), controller.get().onBind(new Intent()));
        }
        return (T) controller.get();
    }

    /** Hands every started intent to its service, and runs what the main looper has queued. */
    void run() {
        boolean more = true;
        while (more) {
            more = false;
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> serviceClass =
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(serviceClass);
                    services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                more = true;
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                more = true;
            }
        }
    }

    /** Runs the app until the condition holds, failing after ten seconds. */
    void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(10);
        }
    }
}
