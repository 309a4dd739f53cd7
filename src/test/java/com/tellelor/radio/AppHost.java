/*
 * Launches MainActivity under Robolectric with a validated Wi-Fi network and runs the services the
 * app starts. Robolectric queues each started-service intent; it is taken from the application
 * shadow and handed to onStartCommand of one controller per service class, created on first use
 * and kept in a static map. pump and pumpUntil interleave that delivery with 20 ms looper steps
 * and real sleeps, so work on other threads can finish. shutdown must run after each test to
 * destroy those services and clear the map. Loading the class also adds PATCH to
 * HttpURLConnection's accepted methods for the whole JVM.
 */
package com.tellelor.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Plays Android's part for the tests: launches the app and hands each started service its intent. */
final class AppHost {
    /**
     * Insertion-ordered, one controller per service class; it outlives a test until shutdown
     * clears it.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Start id for onStartCommand, incremented on each delivery and never reset.
     */
    private static int startId;

    static {
        // Android's HttpURLConnection accepts PATCH (the app's track disable); the JDK's, serving under this host, does not.
        try {
            // Reads the JDK's private Unsafe singleton and the static methods field of
            // HttpURLConnection through reflection.
            java.lang.reflect.Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe"), methods = java.net.HttpURLConnection.class.getDeclaredField("methods");
            field.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) field.get(null);
            // Writes the new array directly at the field's static offset, which works even though
            // the field is final; the change lasts for the rest of the JVM run.
            unsafe.putObject(unsafe.staticFieldBase(methods), unsafe.staticFieldOffset(methods),
                    new String[] {"GET", "POST", "HEAD", "OPTIONS", "PUT", "DELETE", "TRACE", "PATCH"});
        } catch (ReflectiveOperationException e) {
            // Any failure here aborts class loading, so every test that uses AppHost fails at
            // once.
            throw new AssertionError(e);
        }
    }

    static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The network is set before the activity is built, so its first connectivity check already
        // sees Wi-Fi.
        setNetwork(NetworkCapabilities.TRANSPORT_WIFI);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start, post-create, resume and visible, using
        // the package's launcher intent.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Makes the device's active network a validated one of this transport. */
    static void setNetwork(int transport) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Replaces the capabilities of whichever network the manager reports as active.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Runs the main looper and the started services until done holds, or fails after maxMs. */
    static void pumpUntil(BooleanSupplier done, long maxMs) {
        // Wall-clock deadline; the condition is checked before each pump, so a condition that
        // already holds returns without pumping.
        long end = System.currentTimeMillis() + maxMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in " + maxMs + " ms");
            pump(20);
        }
    }

    /** Waits until the app shows the track id that the playing stream's title carries. */
    static void awaitStreamTrack(MainActivity a) {
        pumpUntil(() -> {
            JSONObject icy = RadioPlayerService.audibleMetadata(a.currentSource());
            // Keeps waiting while there is no metadata, the id does not start with t, or the id
            // differs from the app's current track id.
            return icy != null && icy.optString("id").startsWith("t") && icy.optString("id").equals(a.currentTrackId);
        }, 20000);
    }

    static void pump(long ms) {
        // Works in 20 ms steps: pump(100) makes five steps, each delivering services, advancing
        // the looper clock by 20 ms and sleeping 20 ms of real time. Any ms from 1 to 20 still
        // makes one step, and 0 makes none.
        for (long spent = 0; spent < ms; spent += 20) {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and carries on pumping.
                Thread.currentThread().interrupt();
            }
        }
        // A final delivery picks up services started during the last looper step.
        deliverStartedServices();
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        // Null until that service class has been started once since the last shutdown.
        return controller == null ? null : (T) controller.get();
    }

    static void deliverStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Drains the queue, so a service started from inside another service's onStartCommand is
        // handled in the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> controller = services.get(type);
                if (controller == null) {
                    // Only onCreate runs here; later intents reuse this instance, as with a
                    // service that is already running.
                    controller = Robolectric.buildService(type).create();
                    services.put(type, controller);
                }
                controller.get().onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first view under root, depth first, that shows this text. */
    static <T extends TextView> T findText(View root, Class<T> type, String text) {
        // The root is checked before its children, and a match needs both the requested type and
        // the exact full text.
        if (type.isInstance(root) && text.contentEquals(((TextView) root).getText())) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findText(group.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void shutdown() {
        // Runs each service's destroy in the order the services were first started.
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
    }
}
