package com.soltatro.android;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.ParcelFileDescriptor;

import java.net.UnknownHostException;

/** Runs box configs, whose tun inbound takes the VPN's TUN descriptor. */
public final class BoxEngineService extends ProtocolEngine {
    private ParcelFileDescriptor tun;

    @Override int startNative(String config, String dir,
            ParcelFileDescriptor descriptor, EngineSocketProtector protect) throws Exception {
        if (descriptor == null) return 1; // A box config can't run without the TUN descriptor.
        // ProtocolEngine closes the received descriptor, so the engine keeps a duplicate.
        tun = descriptor.dup();
        return NativeBox.start(config, dir, tun.getFd(), protect, this);
    }

    /**
     * A LinkageError from the native library is treated as already stopped or not running.
     */
    @Override void stopNative() {
        try { NativeBox.stop(); } catch (LinkageError ignored) {}
        try { if (tun != null) tun.close(); } catch (Exception ignored) {}
        tun = null;
    }

    @Override boolean isRunning() { try { return NativeBox.running(); } catch (LinkageError e) { return false; } }

    /**
     * The native library's "local" DNS server: the host's addresses of one family ("ip4" or
     * "ip6"), one per line, looked up on the physical network and never through the tunnel.
     */
    String lookup(String family, String host) throws Exception {
        Network network = SoltaTroService.physicalNetwork(getSystemService(ConnectivityManager.class), null);
        if (network == null) throw new UnknownHostException(host);
        return DnsAddresses.format(family, network.getAllByName(host));
    }
}
