package com.soltatro.android;

/**
 * Holds only static native entry points and is never instantiated; the first call triggers the
 * library load above.
 */
final class NativeBox {
    static {
        // The native library loads when the class is first used. If it is missing, this throws a
        // LinkageError.
        System.loadLibrary("kaa_box");
    }

    private NativeBox() {}

    /**
     * Runs the box config on the TUN descriptor, which stays the engine's; the library protects
     * its sockets through protector and resolves through platform.lookup.
     */
    static native int start(String config, String dir, int tunFd, EngineSocketProtector protector,
            BoxEngineService platform);

    static native void stop();

    static native boolean running();
}
