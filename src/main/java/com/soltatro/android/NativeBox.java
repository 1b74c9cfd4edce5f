package com.soltatro.android;

final class NativeBox {
    static {
        // The native library loads when the class is first used. If it is missing, this throws a
        // LinkageError.
        System.loadLibrary("kaa_box");
    }

    private NativeBox() {}

    /** The library owns tunFd from here on and closes it when it stops. */
    static native int start(String config, String dir, int tunFd, EngineSocketProtector protector);

    static native void stop();

    static native boolean running();
}
