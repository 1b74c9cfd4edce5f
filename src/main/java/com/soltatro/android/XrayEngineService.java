/*
 * Runs the Xray engine through NativeXray as a ProtocolEngine; it returns 1 without starting when
 * given a TUN descriptor. stopNative and isRunning swallow LinkageError, so native code that
 * cannot be linked reads as not running.
 */
package com.soltatro.android;

import android.os.ParcelFileDescriptor;

public final class XrayEngineService extends ProtocolEngine {
    @Override int startNative(String config, String assetDir,
            ParcelFileDescriptor descriptor, EngineSocketProtector protect) {
        if (descriptor != null) return 1; // A TUN descriptor is not accepted by this engine.
        return NativeXray.start(config, assetDir, protect);
    }

    @Override void stopNative() { try { NativeXray.stop(); } catch (LinkageError ignored) {} }
    @Override boolean isRunning() { try { return NativeXray.running(); } catch (LinkageError e) { return false; } }
}
