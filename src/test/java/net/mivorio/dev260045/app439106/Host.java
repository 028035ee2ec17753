/*
 * Keeps one ServiceController per service class, the set of intents that are binds, not starts,
 * and for each class the start id it was last given from one counter shared by all services. run
 * repeats its passes until one finds no started intent, no queued main-looper work and no service
 * to destroy, since each of these steps can cause the others. until repeats run with short sleeps,
 * so work on other threads, such as downloads, can post back to the main looper. Services are
 * registered through service or bind before run hands them intents.
 */
package net.mivorio.dev260045.app439106;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the tests: Robolectric only records the services that the app starts,
 * so this creates each started service once, as Android does, hands it every intent started for
 * it, destroys it once it stops itself for its latest start, registers the binders that
 * bindService hands out, and runs the main looper.
 */
final class Host {
    /**
     * One live controller per class: a class that is not here has no running instance, and the
     * next intent or bind creates one.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Compared by filterEquals, so a started intent with the same action, data, component and
     * categories as a registered bind counts as that bind.
     */
    private final Set<Intent.FilterComparison> binds = new HashSet<>();
    /**
     * The start id each class was last given; destroyStopped compares it with the id passed to
     * stopSelf.
     */
    private final Map<Class<?>, Integer> lastStarts = new HashMap<>();
    /**
     * Incremented for each start and never reset, so ids are unique across all services of one
     * Host.
     */
    private int startId;

    Host() {
        // Android points the temporary directory at the app's cache directory.
        System.setProperty("java.io.tmpdir", app().getCacheDir().getAbsolutePath());
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The running instance of a service class, created (and made bindable) on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            // Builds and creates the service once; later calls reuse the same instance, as Android
            // keeps a running service.
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
            // Registers the binder from onBind with an empty intent under the class's component
            // name, so a bind with an explicit intent to this class returns it.
            shadowOf(app()).setComponentNameAndServiceForBindService(
                    new ComponentName(app(), serviceClass), controller.get().onBind(new Intent()));
        }
        return (T) controller.get();
    }

    /** Binds to a service through the application, as the screens do, and returns it from its binder. */
    @SuppressWarnings("unchecked")
    <T extends Service> T bind(Class<T> serviceClass) {
        // Ensures the binder is registered before bindService, then runs pending work so the
        // service is settled.
        service(serviceClass);
        run();
        // A one-element array, because the anonymous connection cannot assign a local variable of
        // this method.
        final Object[] bound = new Object[1];
        app().bindService(new Intent(app(), serviceClass), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Takes the service out of the binder, which must be a ServiceBinder.
                bound[0] = ((ServiceBinder<T>) binder).reference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Robolectric lists the bind among the started services; Android starts nothing for it.
        shadowOf(app()).getNextStartedService();
        // The connection callback is posted to the main looper; until it runs, bound[0] stays
        // null.
        run();
        return (T) bound[0];
    }

    /**
     * Answers the app's binds with this intent with its service's binder, as Android does.
     * Robolectric also lists such a bind among the started services: run() leaves it out.
     */
    void bindable(Intent intent) {
        Service service = service(serviceClass(intent));
        // Registers the binder for this exact intent, so binds that carry this intent, extras and
        // all, are answered.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        binds.add(new Intent.FilterComparison(intent));
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            // A component naming no class is a broken test setup, so it fails as an assertion.
            throw new AssertionError(e);
        }
    }

    /** Hands every started intent to its service, and runs what the main looper has queued. */
    void run() {
        boolean more = true;
        while (more) {
            more = false;
            Intent intent;
            // Drains every recorded start; intents that a service starts while handling one are
            // picked up in this same loop.
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                if (!binds.contains(new Intent.FilterComparison(intent))) {
                    Class<? extends Service> serviceClass = serviceClass(intent);
                    service(serviceClass);
                    // Starts with flags 0 and a fresh id, and records that id as the class's
                    // latest start.
                    services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
                    lastStarts.put(serviceClass, startId);
                }
                // Even a skipped bind sets more, so one more pass checks the looper and the
                // services.
                more = true;
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                more = true;
            }
            // A destroyed service may have posted work or started others, so destroying counts as
            // progress.
            more |= destroyStopped();
        }
    }

    /**
     * Destroys the services that stopped themselves for their latest start, as Android does (an
     * IntentService does so once its queue is done): the next intent makes a new one.
     */
    private boolean destroyStopped() {
        boolean destroyed = false;
        for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Class<?>, ServiceController<? extends Service>> entry = it.next();
            ShadowService shadow = shadowOf(entry.getValue().get());
            Integer lastStart = lastStarts.get(entry.getKey());
            // A service that stopped for an earlier start is kept: only a stopSelf id equal to its
            // latest start id ends it, as on Android.
            if (shadow.isStoppedBySelf() && lastStart != null && lastStart == shadow.getStopSelfId()) {
                entry.getValue().destroy();
                // Removing through the iterator keeps the loop over the map valid.
                it.remove();
                destroyed = true;
            }
        }
        return destroyed;
    }

    /** Whether the service is running: started or bound and not destroyed since. */
    boolean isRunning(Class<? extends Service> serviceClass) {
        return services.containsKey(serviceClass);
    }

    /** Destroys every running service and forgets it: the next intent or bind makes a new one. */
    void stopAll() {
        for (ServiceController<? extends Service> controller : services.values()) {
            // Runs onDestroy on each service whether it stopped itself or not, then forgets all of
            // them.
            controller.destroy();
        }
        services.clear();
    }

    /** Runs the app until the condition holds, failing after ten seconds. */
    void until(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, since other threads need real time to finish; a passing
        // condition returns before the clock is checked.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // The short sleep lets server and download threads make progress before the next pass.
            Thread.sleep(10);
        }
    }
}
