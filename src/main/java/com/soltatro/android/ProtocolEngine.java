/*
 * Base for a bound service that runs a protocol engine, implemented by a subclass, for callers in
 * the same uid. Callers drive it through raw Binder transactions: START, STOP, STATUS, HANDSHAKE
 * and PID. START links to the caller's callback binder, so the engine stops and the service stops
 * itself if the owner dies. Every state change runs synchronized on the service instance.
 */
package com.soltatro.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.RemoteException;

abstract class ProtocolEngine extends Service {
    /**
     * Transaction codes run in sequence from FIRST_CALL_TRANSACTION, and the client must use the
     * same numbering and DESCRIPTOR.
     */
    static final int START = IBinder.FIRST_CALL_TRANSACTION;
    static final int STOP = START + 1;
    static final int STATUS = START + 2;
    static final int HANDSHAKE = START + 3;
    static final int PID = START + 4;
    static final String DESCRIPTOR = "com.soltatro.android.ProtocolEngine.v1";
    static final String PROTECT_DESCRIPTOR = "com.soltatro.android.SocketProtector.v1";
    /**
     * Callback binder from the current START; its death stops the engine, and the socket protector
     * wraps it.
     */
    private IBinder owner;
    private EngineSocketProtector protector;
    /**
     * Runs on a binder thread and takes the same lock as transactions, so teardown never
     * interleaves with a START.
     */
    private final IBinder.DeathRecipient ownerDeath = () -> {
        synchronized (ProtocolEngine.this) {
            stopNative();
            owner = null;
            protector = null;
            stopSelf();
        }
    };

    @Override public IBinder onBind(Intent intent) { return binder; }

    private final Binder binder = new Binder() {
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Answered before the uid check, so any caller can learn the descriptor.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (Binder.getCallingUid() != Process.myUid()) throw new SecurityException("Private engine");
            data.enforceInterface(DESCRIPTOR);
            // PID is answered outside the lock, so it does not wait behind a slow START.
            if (code == PID) {
                reply.writeNoException();
                reply.writeInt(Process.myPid());
                return true;
            }
            synchronized (ProtocolEngine.this) {
                if (code == START) {
                    // Tears down any previous engine and owner first, so at most one engine and
                    // one death link exist at a time.
                    stopOwned();
                    // Parcel order: config string, secret string, strong binder, then an int of 1
                    // followed by a ParcelFileDescriptor; the writer must use the same order.
                    String config = data.readString();
                    String secret = data.readString();
                    IBinder callback = data.readStrongBinder();
                    ParcelFileDescriptor fd = data.readInt() == 1
                            ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null;
                    int status = 1;
                    try {
                        // A config over 131072 chars or a missing callback leaves status at 1
                        // without starting.
                        if (config != null && config.length() <= 131072 && callback != null) {
                            // If linking fails, as for a callback whose process has already died,
                            // the exception is caught and START reports 1.
                            callback.linkToDeath(ownerDeath, 0);
                            owner = callback;
                            protector = new EngineSocketProtector(owner);
                            status = startNative(config, secret, fd, protector);
                        }
                    } catch (Exception ignored) {
                        status = 1;
                    } catch (LinkageError ignored) {
                        status = 1;
                    } finally {
                        // The received descriptor is closed once startNative returns, so the
                        // engine cannot rely on this object afterwards.
                        if (fd != null) {
                            try { fd.close(); } catch (Exception ignored) {}
                        }
                    }
                    // A failed start also drops the owner and its death link.
                    if (status != 0) stopOwned();
                    reply.writeNoException();
                    reply.writeInt(status);
                    return true;
                }
                if (code == STOP) {
                    stopOwned();
                    reply.writeNoException();
                    return true;
                }
                if (code == STATUS) {
                    reply.writeNoException();
                    reply.writeInt(isRunning() ? 1 : 0);
                    return true;
                }
                if (code == HANDSHAKE) {
                    reply.writeNoException();
                    reply.writeLong(handshakeAge());
                    return true;
                }
            }
            // Unknown codes fall through to Binder after the interface check.
            return super.onTransact(code, data, reply, flags);
        }
    };

    /**
     * Callers must hold the service lock. The engine is stopped before the death link is removed.
     */
    private void stopOwned() {
        stopNative();
        if (owner != null) {
            owner.unlinkToDeath(ownerDeath, 0);
            owner = null;
        }
        protector = null;
    }

    abstract int startNative(String config, String secret, ParcelFileDescriptor fd,
            EngineSocketProtector protector)
            throws Exception;
    abstract void stopNative();
    abstract boolean isRunning();
    /**
     * -1 means no handshake age is known; subclasses may override.
     */
    long handshakeAge() { return -1L; }

    @Override
    public void onDestroy() {
        synchronized (this) { stopOwned(); }
        super.onDestroy();
    }
}
