package com.soltatro.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/**
 * Host stand-in for what the system does for a service in a process of its own, which
 * Robolectric can't: bindService gets the engine's real binder, and every call on it runs on that
 * engine's own thread, where Process.myPid() shows the engine's pid (a Robolectric shadow of
 * Process, named in robolectric.properties). Killing a process tells those linked to its death.
 */
public final class EngineProcesses {
    static final ThreadLocal<Integer> PID = new ThreadLocal<>();
    private static final Map<String, List<IBinder.DeathRecipient>> DEATHS = new HashMap<>();

    private EngineProcesses() {}

    @Implements(Process.class)
    public static class Pid extends ShadowProcess {
        @Implementation
        protected static int myPid() {
            Integer pid = PID.get();
            return pid != null ? pid : ShadowProcess.myPid();
        }
    }

    static void install(Application app, Class<? extends Service> engine, int pid) {
        ExecutorService process = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(() -> { PID.set(pid); task.run(); }, engine.getSimpleName());
            thread.setDaemon(true);
            return thread;
        });
        Intent intent = new Intent(app, engine);
        IBinder real = Robolectric.buildService(engine, intent).create().get().onBind(intent);
        List<IBinder.DeathRecipient> deaths = new ArrayList<>();
        DEATHS.put(engine.getName(), deaths);
        Binder remote = new Binder() {
            @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                try {
                    // Every call blocks until the engine thread finishes, even with FLAG_ONEWAY,
                    // which on Android returns at once, and the parcels are shared rather than
                    // copied.
                    return process.submit(() -> real.transact(code, data, reply, flags)).get();
                } catch (Exception failed) {
                    throw new IllegalStateException(failed);
                }
            }
            @Override public void linkToDeath(DeathRecipient recipient, int flags) { deaths.add(recipient); }
            @Override public boolean unlinkToDeath(DeathRecipient recipient, int flags) { return deaths.remove(recipient); }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, engine), remote);
    }

    /** The engine's process dies. */
    public static void kill(Class<?> engine) {
        for (IBinder.DeathRecipient recipient : new ArrayList<>(DEATHS.get(engine.getName()))) recipient.binderDied();
    }
}
