/* Stand-in for libtuxlerservice, the server unlock/lock client (not served): each JNI entry point
 * of GoBackend's other native methods hands the call to the Java stand-in
 * stubs.nativelibs.ServerUnlockClient. */
#include "jni_bridge.h"
#define CLS "stubs/nativelibs/ServerUnlockClient"
#define FETCH_SIG "(" STR "I" STR STR "I" STR "IZ)" STR

static jstring fetch(JNIEnv *env, jstring url, jint timeout, jstring type, jstring post, jint port,
                     jstring prot, jint try_num, jboolean follow) {
    jclass cls; jmethodID m = stand_in(env, CLS, &cls, "fetchWebsite", FETCH_SIG);
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, url, timeout, type, post, port, prot, try_num, follow) : NULL;
}

ENTRY(jstring, FetchWebsite)(JNIEnv *env, jclass c, jstring url, jint timeout, jstring type, jstring post,
                             jint port, jstring prot, jint try_num, jboolean follow) {
    return fetch(env, url, timeout, type, post, port, prot, try_num, follow);
}

ENTRY(jstring, FetchWebFinal)(JNIEnv *env, jclass c, jstring url, jint timeout, jstring type, jstring post,
                              jint port, jstring prot, jint try_num, jboolean follow) {
    return fetch(env, url, timeout, type, post, port, prot, try_num, follow);
}

static void call_void(JNIEnv *env, const char *name) {
    jclass cls; jmethodID m = stand_in(env, CLS, &cls, name, "()V");
    if (m) (*env)->CallStaticVoidMethod(env, cls, m);
}

ENTRY(void, InitSSLLib)(JNIEnv *env, jclass c) { call_void(env, "initSSLLib"); }

ENTRY(void, InitSSLLibFinal)(JNIEnv *env, jclass c) { call_void(env, "initSSLLib"); }

ENTRY(void, stopServiceT)(JNIEnv *env, jclass c) { call_void(env, "stopService"); }

static void call_two(JNIEnv *env, const char *name, jstring a, jstring b) {
    jclass cls; jmethodID m = stand_in(env, CLS, &cls, name, "(" STR STR ")V");
    if (m) (*env)->CallStaticVoidMethod(env, cls, m, a, b);
}

ENTRY(void, setUsernameAndPassword)(JNIEnv *env, jclass c, jstring user, jstring pass) {
    call_two(env, "setUsernameAndPassword", user, pass);
}

ENTRY(void, startServiceT)(JNIEnv *env, jclass c, jstring user, jstring pass) {
    call_two(env, "startService", user, pass);
}

static jstring lock(JNIEnv *env, jstring server, jstring user, jstring pass, jstring params) {
    jclass cls; jmethodID m = stand_in(env, CLS, &cls, "lockServer", "(" STR STR STR STR ")" STR);
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, server, user, pass, params) : NULL;
}

ENTRY(jstring, lockServerNative)(JNIEnv *env, jclass c, jstring s, jstring u, jstring p, jstring params) {
    return lock(env, s, u, p, params);
}

ENTRY(jstring, lockServerNativeFinal)(JNIEnv *env, jclass c, jstring s, jstring u, jstring p, jstring params) {
    return lock(env, s, u, p, params);
}

static jstring unlock(JNIEnv *env, jstring server, jstring user, jstring pass, jstring params, jstring purchase) {
    jclass cls; jmethodID m = stand_in(env, CLS, &cls, "unlockServer", "(" STR STR STR STR STR ")" STR);
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, server, user, pass, params, purchase) : NULL;
}

ENTRY(jstring, unlockServerNative)(JNIEnv *env, jclass c, jstring s, jstring u, jstring p, jstring params,
                                   jstring purchase) {
    return unlock(env, s, u, p, params, purchase);
}

ENTRY(jstring, unlockServerNativeFinal)(JNIEnv *env, jclass c, jstring s, jstring u, jstring p,
                                        jstring params, jstring purchase) {
    return unlock(env, s, u, p, params, purchase);
}

ENTRY(jstring, getServerHost)(JNIEnv *env, jclass c) {
    jclass cls; jmethodID m = stand_in(env, CLS, &cls, "getServerHost", "()" STR);
    return m ? (*env)->CallStaticObjectMethod(env, cls, m) : NULL;
}
