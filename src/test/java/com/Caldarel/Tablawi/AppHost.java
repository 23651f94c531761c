package com.Caldarel.Tablawi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part under Robolectric: starts the app as a launcher does, creates each service
 * the app starts or binds, hands it the started intents, runs IntentService workers and the main
 * looper, and destroys a service that stopped itself. AsyncTasks run on the calling thread.
 */
final class AppHost {
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static ActivityController<Audio231177> controller;

    private AppHost() {
    }

    /**
     * The launcher's start: the package's launch intent opens its activity, created, started and
     * resumed, with AudioService and AudioCacheService bound, and all work that follows settled.
     */
    static Audio231177 start() {
        Application app = RuntimeEnvironment.getApplication();
        services.clear();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioService audio = service(AudioService.class);
        bindable(audio, "com.example.player.audio.action.START");
        bindable(audio, audio.getPlayAction());
        bindable(service(AudioCacheService.class), "com.Caldarel.Tablawi.AudioCache.action.START");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Audio231177.class, launch).setup();
        settle();
        return controller.get();
    }

    /**
     * The activity controller of the last start, for stopping, restarting or recreating it.
     */
    static ActivityController<Audio231177> controller() {
        return controller;
    }

    /**
     * Runs what the app started until nothing is left: each started intent goes to onStartCommand of
     * its service, an IntentService's worker is run, and the main looper is idled.
     */
    static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
        throw new IllegalStateException("the app keeps starting services");
    }

    /**
     * The running instance of a service, created on first use.
     */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> c = services.get(type);
        if (c == null) {
            c = Robolectric.buildService(type).create();
            services.put(type, c);
        }
        return (T) c.get();
    }

    private static void bindable(Service service, String action) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, null, app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    private static void deliver(Intent intent) {
        Class<? extends Service> type;
        try {
            type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Service service = service(type);
        ServiceController<? extends Service> c = services.get(type);
        c.withIntent(intent).startCommand(0, 1);
        if (service instanceof IntentService) {
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
            if (shadowOf(service).isStoppedBySelf()) {
                c.destroy();
                services.remove(type);
            }
        }
    }
}
