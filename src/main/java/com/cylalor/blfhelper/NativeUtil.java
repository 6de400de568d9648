/*
 * Two native int getters; the blfhelper library loads at class initialization.
 */
package com.cylalor.blfhelper;

public class NativeUtil {
    public static native int getFlag();
    public static native int getFormat();

    static {
        System.loadLibrary("blfhelper"); //加载库
    }
}
