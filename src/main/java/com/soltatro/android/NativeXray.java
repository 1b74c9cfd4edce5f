/*
 * JNI binding to the kaa_xray library, loaded when the class initializes, which implements start,
 * stop and running.
 */
package com.soltatro.android;

final class NativeXray {
    static {
        System.loadLibrary("kaa_xray");
    }

    private NativeXray() {}

    static native int start(String config, String file, EngineSocketProtector protector);

    static native void stop();

    static native boolean running();
}
