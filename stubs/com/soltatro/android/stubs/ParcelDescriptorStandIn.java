package com.soltatro.android.stubs;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Host stand-in for the kernel's part in passing a descriptor to another process, which
 * Robolectric lacks (a Robolectric shadow, named in robolectric.properties): as the binder does,
 * a descriptor written to a parcel is a duplicate, so the writer keeps its own; and a duplicate
 * is a descriptor of its own on the same file.
 */
@Implements(ParcelFileDescriptor.class)
public class ParcelDescriptorStandIn extends ShadowParcelFileDescriptor {
    @RealObject private ParcelFileDescriptor descriptor;
    private boolean inParcel;

    @Implementation
    @Override
    protected void writeToParcel(Parcel out, int flags) {
        if (inParcel) {
            super.writeToParcel(out, flags);
            return;
        }
        try (ParcelFileDescriptor duplicate = descriptor.dup()) {
            ParcelDescriptorStandIn parcelled = Shadow.extract(duplicate);
            parcelled.inParcel = true;
            // Closing the duplicate hands its file on to the reader.
            parcelled.writeToParcel(out, flags);
        } catch (IOException failed) {
            throw new IllegalStateException(failed);
        }
    }

    @Implementation
    @Override
    protected ParcelFileDescriptor dup() throws IOException {
        // Android's dup() shares offset and mode; this reopens the file read-write with its own
        // offset.
        return ParcelFileDescriptor.open(new File("/proc/self/fd/" + getFd()), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
