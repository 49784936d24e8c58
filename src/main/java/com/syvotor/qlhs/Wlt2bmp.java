/*
 * Exposes a native unpack call on two byte arrays, loading both native libraries once at class
 * initialization.
 */
package com.syvotor.qlhs;

public class Wlt2bmp {

    static {
        System.loadLibrary("wlt2bmp");
        System.loadLibrary("iskaer");
    }

    /**
     * Passes both arrays straight to native code and returns its int result unchanged.
     */
    public static int picUnpack(byte[] data, byte[] img) {
        return kaerunpack(data, img);
    }

    private static native int kaerunpack(byte[] data, byte[] img);
}
