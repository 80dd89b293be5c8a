/*
 * Hosts the app's services for the start-mode run and the tests, keeping one instance per service
 * class and feeding them the start intents Robolectric records. run() drains the recorded start
 * intents into onStartCommand with rising start ids, then idles the main looper. service() finds
 * or creates the instance, preferring the one behind a real bind so that screens and callers see
 * the same object. The running map, keyed by class name, is the state shared between the two.
 */
package com.pelvemex.JWEs;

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

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's services under Robolectric as Android would. Bound services are the real ones
 * (Robolectric's robolectric.bindRealServices); a service the app starts only gets its intents
 * through run(), which hands each to the running instance of that service, creating it first.
 * Robolectric lists bind intents among the started ones too, so they are delivered as well: the
 * app binds with START actions, which its services take as nothing to do; this host's own binds
 * are skipped.
 */
final class ServiceHost {
    static final String REAL_BINDS = "robolectric.bindRealServices";
    /**
     * Action of this host's own lookup binds; run() skips intents carrying it, so they never reach
     * onStartCommand.
     */
    private static final String FIND = "com.pelvemex.JWEs.ServiceHost.FIND";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> running = new HashMap<>();
    /**
     * Start ids are shared by all services and pre-incremented, so the first delivered intent gets
     * 1 and ids never repeat within one host.
     */
    private int startId;

    /** From now on binds reach the real services (until the property is cleared). */
    ServiceHost() {
        System.setProperty(REAL_BINDS, "true");
    }

    /** Delivers the start intents sent so far; then lets the main looper run what they posted. */
    void run() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!FIND.equals(intent.getAction())) {
                service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The running instance: the one bound screens use, else a new one for a service that binds none. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(ComponentName name) throws Exception {
        Service service = running.get(name.getClassName());
        if (service == null) {
            // A one-slot array lets the anonymous connection hand the binder out of its callback.
            final IBinder[] binder = new IBinder[1];
            app.bindService(new Intent(FIND).setComponent(name), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName n, IBinder b) {
                    binder[0] = b;
                }

                @Override
                public void onServiceDisconnected(ComponentName n) {
                }
            }, Context.BIND_AUTO_CREATE);
            // The connection callback is delivered through the main looper, so the looper is idled
            // before binder[0] is read.
            shadowOf(Looper.getMainLooper()).idle();
            // A ServiceBinder carries a reference to the bound instance. Any other binder, or
            // none, means the service class is built and created fresh through Robolectric.
            service = binder[0] instanceof ServiceBinder ? (Service) ((ServiceBinder<?>) binder[0]).serviceRef.get()
                    : Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class)).create().get();
            running.put(name.getClassName(), service);
        }
        return (T) service;
    }
}
