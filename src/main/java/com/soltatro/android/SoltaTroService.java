package com.soltatro.android;

import android.net.Network;
import android.net.VpnService;

/** The VPN service: owns the TUN and runs the selected location through the engines. */
public final class SoltaTroService extends VpnService {
    private static volatile Network physical;

    /** The physical network the service tracks, or null when it tracks none. */
    static Network physicalNetworkSnapshot() { return physical; }
}
