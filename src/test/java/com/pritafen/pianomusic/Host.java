/*
 * Stands in for the device under Robolectric, which records service starts and binds without
 * running them. A new Host resets static singletons, starts the shared feed host once, sets media
 * info and Wi-Fi, and creates and binds the cache and audio services in that order. Tests then get
 * each service through service(), so there is one instance per component. runStartedServices
 * delivers recorded starts to those instances, and settle and until loop over step, which runs
 * started services, advances the main looper and sleeps, so both the looper clock and real
 * background threads move forward.
 */
package com.pritafen.pianomusic;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import feedhost.FeedHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part under Robolectric: the feed host of stubs/ on this machine, Wi-Fi, media
 * info for MediaPlayer, and the services the app starts and binds, which Robolectric only records.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service component: service() fills this map and destroy() empties it, and
     * runStartedServices delivers to the instances kept here.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Binders of the services that bindable() registered; a recorded intent for one of these
     * components may be a bind rather than a start.
     */
    private final Map<ComponentName, IBinder> binders = new HashMap<>();
    /**
     * The previous intent runStartedServices took from the queue, kept to spot a bind that repeats
     * a start.
     */
    private Intent lastStart;
    /**
     * Increases with every delivered start, giving onStartCommand a fresh start id each time.
     */
    private int startId;

    /** The feed host of stubs/, shared by the tests of a run. */
    static HttpServer feedHost;

    Host() throws Exception {
        // One process per test: no receivers or cache maps of an earlier test's services.
        for (Field field : new Field[]{LocalBroadcastManager.class.getDeclaredField("instance"),
                AudioCacheService.class.getDeclaredField("cachemaps")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        if (feedHost == null) {
            try {
                // feedHost stays null when the address is taken, so a later Host tries again.
                feedHost = FeedHost.start(new File("stubs/feedhost"));
            } catch (BindException alreadyServing) {
                // a feed host started by hand serves the same files
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Every source lasts 5000 ms and prepares at once; a test may replace the provider
                // after new Host().
                return new ShadowMediaPlayer.MediaInfo(5000, 0);
            }
        });
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Bound services must be known before the app binds them; the cache comes first, as the
        // player binds it.
        bindable(AudioCacheService.class, "com.pritafen.pianomusic.AudioCache.action.START", null);
        bindable(AudioService.class, "com.pritafen.pianomusic.audio.action.START", "com.pritafen.pianomusic.audio.action.PLAY");
    }

    /** A connected network of the type, or none with -1. */
    void setNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Robolectric hands a binder to bindService by the intent's action and component. */
    private void bindable(Class<? extends Service> type, String... actions) {
        // The service is created here, before any test code, and its binder is taken once; every
        // matching bind gets this same binder.
        IBinder binder = service(type).onBind(new Intent(app, type));
        binders.put(new ComponentName(app, type), binder);
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, type), new ComponentName(app, type), binder);
        }
    }

    /** The one instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ComponentName name = new ComponentName(app, type);
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            // create() runs onCreate; the controller is kept so the same instance serves later
            // calls and starts.
            controller = Robolectric.buildService(type).create();
            services.put(name, controller);
        }
        return (T) controller.get();
    }

    /** Ends a service; the next use creates a new one. */
    void destroy(Class<? extends Service> type) {
        // The controller is removed before it is destroyed, so the next service() call creates a
        // new one.
        services.remove(new ComponentName(app, type)).destroy();
    }

    /** Holds the downloader's worker, as a running download would; unPause() frees it. */
    ShadowLooper holdDownloader() {
        // The downloader's worker looper is a private field, so it is read by reflection; pausing
        // it leaves queued work waiting until unPause().
        ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(service(FileDownloader.class), "mServiceLooper"));
        worker.pause();
        return worker;
    }

    /** Runs what the app asked to start; true when there was something. */
    boolean runStartedServices() throws ClassNotFoundException {
        boolean ran = false;
        // Takes recorded intents until the queue is empty, so starts made by a delivered start
        // also run in the same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ran = true) {
            // Robolectric lists binds among the started services. The app starts its bound
            // services with an action, and binds either with none or right after the start.
            boolean bind = binders.containsKey(intent.getComponent()) && (intent.getAction() == null || intent == lastStart);
            // Updated before the skip, so each intent is compared with the one just before it.
            lastStart = intent;
            if (bind) {
                continue;
            }
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(type);
            // Flags 0 and a new start id, as the system would pass to onStartCommand.
            services.get(intent.getComponent()).withIntent(intent).startCommand(0, ++startId);
        }
        return ran;
    }

    /** Runs services and the main thread, the clock following real time, until 1.5 s pass quietly. */
    void settle() throws Exception {
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 20000;
        // Example: work found at 3 s and none after ends the loop near 4.5 s; constant work stops
        // at the 20 s deadline without failing.
        while (System.currentTimeMillis() - quietSince < 1500 && System.currentTimeMillis() < deadline) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /** Runs services and the main thread until the condition holds; fails after 20 s. */
    void until(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        // A condition that already holds at entry returns at once, without a step.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting");
            }
            step();
        }
    }

    private boolean step() throws Exception {
        // Work means a start was delivered or the main looper had something queued; the || skips
        // the looper check once services ran.
        boolean worked = runStartedServices() || !shadowOf(Looper.getMainLooper()).isIdle();
        // Advances Robolectric's clock by 20 ms and runs what falls due, while the sleep lets real
        // threads advance by the same amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(20);
        return worked;
    }

    /** Records the local broadcasts of the given actions. */
    static final class Recorder extends BroadcastReceiver {
        final List<Intent> intents = new ArrayList<>();

        static Recorder listen(String... actions) {
            Recorder recorder = new Recorder();
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // With the default category in the filter, broadcasts that carry it still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(recorder, filter);
            return recorder;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            intents.add(intent);
        }

        /** The last broadcast of the action, or null. */
        Intent last(String action) {
            // Searches from the end, so the newest broadcast of the action wins.
            for (int i = intents.size() - 1; i >= 0; i--) {
                if (action.equals(intents.get(i).getAction())) {
                    return intents.get(i);
                }
            }
            return null;
        }

        List<String> actions() {
            List<String> actions = new ArrayList<>();
            for (Intent intent : intents) {
                // Keeps only the part after the last dot, such as STATE_CHANGED.
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
            return actions;
        }
    }
}
