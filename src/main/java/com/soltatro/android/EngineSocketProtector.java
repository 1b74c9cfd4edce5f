/*
 * Client side of the socket protector binder: sends one descriptor to the remote binder and
 * reports whether it was protected. A null remote, a transaction that returns false, or any
 * exception gives false.
 */
package com.soltatro.android;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

/** Client for the app's socket protector binder. */
public final class EngineSocketProtector {
    private final IBinder remote;

    EngineSocketProtector(IBinder remote) {
        this.remote = remote;
    }

    public boolean protect(int fd) {
        try {
            if (remote == null) return false;
            // fromFd duplicates fd, and the try block closes only that duplicate, so the caller's
            // descriptor stays open.
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.fromFd(fd)) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.soltatro.android.SocketProtector.v1");
                    // The presence flag 1 comes before the descriptor, matching what the protector
                    // binder reads.
                    data.writeInt(1);
                    descriptor.writeToParcel(data, 0);
                    if (!remote.transact(1, data, reply, 0)) return false;
                    reply.readException();
                    return reply.readInt() == 1;
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }
        } catch (Exception ignored) {
            return false;
        }
    }
}
