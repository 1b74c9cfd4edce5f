package com.soltatro.android;

import android.os.ParcelFileDescriptor;

/** Runs box configs, whose tun inbound takes the VPN's TUN descriptor. */
public final class BoxEngineService extends ProtocolEngine {
    @Override int startNative(String config, String dir,
            ParcelFileDescriptor descriptor, EngineSocketProtector protect) {
        if (descriptor == null) return 1; // A box config can't run without the TUN descriptor.
        return NativeBox.start(config, dir, descriptor.detachFd(), protect);
    }

    /**
     * A LinkageError from the native library is treated as already stopped or not running.
     */
    @Override void stopNative() { try { NativeBox.stop(); } catch (LinkageError ignored) {} }
    @Override boolean isRunning() { try { return NativeBox.running(); } catch (LinkageError e) { return false; } }
}
