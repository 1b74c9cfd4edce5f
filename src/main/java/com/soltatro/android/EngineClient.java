/*
 * Binds a separate engine service, waits up to 15 seconds for its binder, and proceeds only if the
 * engine reports a process id other than this one. Engine requests run one at a time on a
 * single-thread executor as raw binder transactions, each with a timeout. start hands the engine a
 * host, a runtime path, an optional tunnel descriptor and a local binder through which the engine
 * asks this process to protect sockets. close sends a stop request, kills the engine process if
 * that request fails, then unbinds; a failure in the constructor or in start calls close. Engine
 * death clears the binder and runs the died callback unless already closed.
 */
package com.soltatro.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Supervise the isolated engine process over its binder interface. */
final class EngineClient implements AutoCloseable {
    /**
     * Performs the socket protection for a descriptor number; it is called on the binder thread
     * that handles an engine request.
     */
    interface Protector { boolean protect(int fileDescriptor); }
    /**
     * Carries the nonzero status the engine returned from a start request.
     */
    static final class StartFailure extends Exception {
        final int status;
        StartFailure(int status) { super("Engine startup rejected"); this.status = status; }
    }
    private final Context context;
    private final Binder protector;
    private final Runnable died;
    /**
     * Released on connect, disconnect, binding death or null binding, so the constructor's wait
     * ends on any outcome.
     */
    private final CountDownLatch connected = new CountDownLatch(1);
    /**
     * Volatile because binder callbacks, the executor thread and callers all read it; null means
     * no usable engine.
     */
    private volatile IBinder engine;
    /**
     * Set once in the constructor; close uses it to kill the engine process only when the pid is
     * known and not this process.
     */
    private int enginePid = -1;
    private volatile boolean closed;
    private final ExecutorService requests = Executors.newSingleThreadExecutor();
    private final IBinder.DeathRecipient death = this::engineDied;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            // A connection that arrives after close is ignored, so a closed client never adopts a
            // binder.
            if (closed) return;
            engine = binder;
            try {
                // Linking fails if the binder is already dead; engine is then reset to null and
                // the constructor reports the engine unavailable.
                binder.linkToDeath(death, 0);
            } catch (RemoteException ignored) {
                engine = null;
            }
            connected.countDown();
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            engineDied();
            connected.countDown();
        }

        @Override public void onBindingDied(ComponentName name) {
            onServiceDisconnected(name);
        }

        // The service returned no binder: the latch opens with engine still null, so the
        // constructor fails.
        @Override public void onNullBinding(ComponentName name) {
            connected.countDown();
        }
    };

    EngineClient(Context context, Class<?> engineClass, Protector protector, Runnable died) throws Exception {
        this.context = context;
        this.died = died;
        this.protector = new Binder() {
            @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                // Only transaction code 1 is handled here; other codes get the default Binder
                // handling.
                if (code != 1) return super.onTransact(code, data, reply, flags);
                // Only callers running under this app's own uid may ask for protection.
                if (Binder.getCallingUid() != android.os.Process.myUid()) throw new SecurityException(
                    "Private protector"
                );
                data.enforceInterface("com.soltatro.android.SocketProtector.v1");
                // A leading 1 marks that a descriptor follows, matching what EngineSocketProtector
                // writes.
                ParcelFileDescriptor descriptor = data.readInt() == 1
                    ? ParcelFileDescriptor.CREATOR.createFromParcel(data)
                    : null;
                boolean result = false;
                try {
                    result = descriptor != null && !closed && protector.protect(descriptor.getFd());
                } finally {
                    // The received descriptor is closed whatever protect returned; errors on close
                    // are ignored.
                    try { if (descriptor != null) descriptor.close(); } catch (Exception ignored) {}
                }
                // Reply layout is a no-exception header, then 1 if protected, else 0; requests
                // after close get 0.
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
        };
        try {
            if (!context.bindService(new Intent(context, engineClass), connection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT)) {
                throw new IllegalStateException("Engine binding failed");
            }
            // A latch opened with a null engine covers disconnect and null binding as well as the
            // 15-second timeout.
            if (!connected.await(15, TimeUnit.SECONDS) || engine == null) {
                throw new IllegalStateException("Engine unavailable");
            }
            IBinder binder = engine;
            // The pid query runs on the executor, so the 3-second get bounds a transaction that
            // hangs.
            enginePid = requests.submit(() -> {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.soltatro.android.ProtocolEngine.v1");
                    if (!binder.transact(ProtocolEngine.PID, data, reply, 0)) throw new IllegalStateException(
                        "Engine identity unavailable"
                    );
                    reply.readException();
                    return reply.readInt();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }).get(3, TimeUnit.SECONDS);
            // The engine must run in another process: a pid of 0 or less, or this process's own
            // pid, fails setup.
            if (enginePid <= 0 || enginePid == android.os.Process.myPid()) {
                throw new IllegalStateException("Engine isolation missing");
            }
        } catch (Exception failure) {
            // Any failure unbinds and tears down the partial connection before the exception is
            // rethrown.
            close();
            throw failure;
        }
    }

    /**
     * Shared by the death recipient and the disconnect callbacks; the died callback is suppressed
     * once closed.
     */
    private void engineDied() {
        engine = null;
        if (!closed) died.run();
    }

    /**
     * Works only while bound and not closed; a null tunnel is sent as a 0 flag with no descriptor.
     */
    void start(String host, String runtimePath, ParcelFileDescriptor tunnel) throws Exception {
        IBinder binder = engine;
        if (binder == null || closed) throw new IllegalStateException("Engine unavailable");
        try {
            requests.submit(() -> {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.soltatro.android.ProtocolEngine.v1");
                    data.writeString(host);
                    data.writeString(runtimePath);
                    // Passes the local protector binder so the engine can call back for socket
                    // protection.
                    data.writeStrongBinder(protector);
                    data.writeInt(tunnel == null ? 0 : 1);
                    if (tunnel != null) tunnel.writeToParcel(data, 0);
                    if (!binder.transact(ProtocolEngine.START, data, reply, 0)) throw new IllegalStateException("Engine transaction failed");
                    reply.readException();
                    int status = reply.readInt();
                    // A nonzero engine status is thrown as StartFailure inside the task and
                    // unwrapped from ExecutionException below.
                    if (status != 0) throw new StartFailure(status);
                    return true;
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }).get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Any failure, timeout included, closes the client; only an engine-reported status
            // surfaces as StartFailure, everything else as a generic error.
            close();
            if (e instanceof ExecutionException
                    && e.getCause() instanceof StartFailure) throw (StartFailure) e.getCause();
            throw new IllegalStateException("Bounded engine startup failed");
        }
    }

    @Override public void close() {
        // A second close does nothing; closed is set first so the callbacks and the protector
        // binder see it.
        if (closed) return;
        closed = true;
        IBinder binder = engine;
        engine = null;
        if (binder != null) {
            try {
                requests.submit(() -> {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.soltatro.android.ProtocolEngine.v1");
                        // STOP is sent on the executor with a 3-second bound; if transact returns
                        // false the reply is not read.
                        if (binder.transact(ProtocolEngine.STOP, data, reply, 0)) reply.readException();
                        return true;
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                }).get(3, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                // A failed or timed-out stop request kills the isolated engine process.
                if (enginePid > 0 && enginePid != android.os.Process.myPid() && binder.isBinderAlive()) {
                    // Runs only for a known pid other than this process, and only while the engine
                    // binder is still alive.
                    android.os.Process.killProcess(enginePid);
                }
            }
            binder.unlinkToDeath(death, 0);
        }
        // Interrupts any request task still queued or running.
        requests.shutdownNow();
        try {
            context.unbindService(connection);
        } catch (Exception ignored) {
        }
    }
}
