/*
 * Stand-in for the nanoCDN engine (libnanocdn.so), which can't be had here.
 * It implements the native methods of tv.zenmetor.NanoCdnLib and nothing more: it keeps the
 * log level and whether it was started. It serves nothing.
 */
#include <jni.h>

static int log_level = 0;
static int started = 0;

JNIEXPORT jstring JNICALL Java_tv_zenmetor_NanoCdnLib_getVersion(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "nanocdn stand-in 1.0");
}

JNIEXPORT jint JNICALL Java_tv_zenmetor_NanoCdnLib_startLib(JNIEnv *env, jobject self, jstring args)
{
    started = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_tv_zenmetor_NanoCdnLib_stopLib(JNIEnv *env, jobject self)
{
    started = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_tv_zenmetor_NanoCdnLib_setLogLevel(JNIEnv *env, jobject self, jint level)
{
    log_level = level;
    return 0;
}
