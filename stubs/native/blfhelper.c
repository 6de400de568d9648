/*
 * Stand-in for the native library blfhelper, which com.cylalor.blfhelper.NativeUtil loads.
 * The build compiles it with gcc for the machine it runs on; FilterService takes these values
 * as its overlay window's WindowManager.LayoutParams flags and pixel format.
 */
#include <jni.h>

/* android.view.WindowManager.LayoutParams flags */
#define FLAG_NOT_FOCUSABLE 0x00000008
#define FLAG_NOT_TOUCHABLE 0x00000010
#define FLAG_LAYOUT_IN_SCREEN 0x00000100
#define FLAG_LAYOUT_NO_LIMITS 0x00000200
/* android.graphics.PixelFormat.TRANSLUCENT */
#define PIXEL_FORMAT_TRANSLUCENT (-3)

/* A full-screen overlay that never takes touches or focus. */
JNIEXPORT jint JNICALL Java_com_cylalor_blfhelper_NativeUtil_getFlag(JNIEnv *env, jclass clazz) {
    return FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE | FLAG_LAYOUT_IN_SCREEN | FLAG_LAYOUT_NO_LIMITS;
}

JNIEXPORT jint JNICALL Java_com_cylalor_blfhelper_NativeUtil_getFormat(JNIEnv *env, jclass clazz) {
    return PIXEL_FORMAT_TRANSLUCENT;
}
