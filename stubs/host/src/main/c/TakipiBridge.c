/*
 * Stand-in for the service's native host library "TakipiBridge" (the real one is a C++ host that
 * can't be had here). It implements the natives of a.SBN by handing each Java-side request to the
 * Java driver of the stand-in host, host.StandInHost.javaRequest(byte[]), and returns its answer.
 */
#include <jni.h>

static jclass driverClass;
static jmethodID driverMethod;

JNIEXPORT void JNICALL Java_a_SBN_sni(JNIEnv *env, jclass cls, jlong ptr)
{
    (void) cls;
    (void) ptr;
    jclass found = (*env)->FindClass(env, "host/StandInHost");
    if (found == NULL) {
        return;
    }
    driverClass = (*env)->NewGlobalRef(env, found);
    driverMethod = (*env)->GetStaticMethodID(env, driverClass, "javaRequest", "([B)[B");
}

JNIEXPORT jbyteArray JNICALL Java_a_SBN_m(JNIEnv *env, jclass cls, jbyteArray request)
{
    (void) cls;
    if (driverMethod == NULL) {
        return NULL;
    }
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, driverClass, driverMethod, request);
}
