package com.soltatro.android.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Host stand-in for the system's VPN, which Robolectric lacks (a Robolectric shadow, named in
 * robolectric.properties): the Builder's address overloads that take text parse it with the JVM,
 * and establish() hands over one end of a pipe as the TUN descriptor, as the system hands over
 * its TUN device.
 */
@Implements(VpnService.Builder.class)
public class VpnStandIn {
    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) throws UnknownHostException {
        return builder.addAddress(InetAddress.getByName(address), prefix);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) throws UnknownHostException {
        return builder.addRoute(InetAddress.getByName(address), prefix);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws UnknownHostException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        // Unlike a TUN device, reads end at once, since no writer is left.
        pipe[1].close();
        return pipe[0];
    }
}
