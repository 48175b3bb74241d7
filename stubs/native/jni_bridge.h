/* Stand-in helper shared by the two native stand-in libraries: finds a static method of a Java
 * stand-in class, through the class loader of GoBackend (the class whose native method runs). */
#include <jni.h>

static jmethodID stand_in(JNIEnv *env, const char *cls_name, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, cls_name);
    return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

#define STR "Ljava/lang/String;"
#define ENTRY(ret, name) JNIEXPORT ret JNICALL Java_com_selbevio_android_backend_GoBackend_##name
