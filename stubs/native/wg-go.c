/* Stand-in for libwg-go, the WireGuard engine (not served): each JNI entry point of GoBackend's
 * wg* native methods hands the call to the Java stand-in stubs.nativelibs.WgGoEngine. */
#include "jni_bridge.h"
#define CLS "stubs/nativelibs/WgGoEngine"

ENTRY(void, wgEnableLogger)(JNIEnv *env, jclass c) {
    jclass cls; jmethodID m = stand_in(env, CLS, &cls, "wgEnableLogger", "()V");
    if (m) (*env)->CallStaticVoidMethod(env, cls, m);
}

ENTRY(jint, wgTurnOn)(JNIEnv *env, jclass c, jstring name, jint tun_fd, jstring settings) {
    jclass cls; jmethodID m = stand_in(env, CLS, &cls, "wgTurnOn", "(" STR "I" STR ")I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, name, tun_fd, settings) : -1;
}

ENTRY(void, wgTurnOff)(JNIEnv *env, jclass c, jint handle) {
    jclass cls; jmethodID m = stand_in(env, CLS, &cls, "wgTurnOff", "(I)V");
    if (m) (*env)->CallStaticVoidMethod(env, cls, m, handle);
}

ENTRY(jint, wgGetSocketV4)(JNIEnv *env, jclass c, jint handle) {
    jclass cls; jmethodID m = stand_in(env, CLS, &cls, "wgGetSocketV4", "(I)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, handle) : -1;
}

ENTRY(jint, wgGetSocketV6)(JNIEnv *env, jclass c, jint handle) {
    jclass cls; jmethodID m = stand_in(env, CLS, &cls, "wgGetSocketV6", "(I)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, handle) : -1;
}

ENTRY(jstring, wgGetConfig)(JNIEnv *env, jclass c, jint handle) {
    jclass cls; jmethodID m = stand_in(env, CLS, &cls, "wgGetConfig", "(I)" STR);
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, handle) : NULL;
}

ENTRY(jstring, wgVersion)(JNIEnv *env, jclass c) {
    jclass cls; jmethodID m = stand_in(env, CLS, &cls, "wgVersion", "()" STR);
    return m ? (*env)->CallStaticObjectMethod(env, cls, m) : NULL;
}
