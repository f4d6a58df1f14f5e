/*
 * Stand-in for the multipath download engine (libmultipath.so), which can't be had here.
 * It implements the native methods of tv.zenmetor.Diversity and nothing more: it keeps the
 * connection count and whether it was started, and answers from them. It opens no proxy.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

/* Port the stand-in reports as its local proxy port. */
#define MULTIPATH_PORT 18090

static int nb_connection = 0;
static int started = 0;

JNIEXPORT jstring JNICALL Java_tv_zenmetor_Diversity_getVersion(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "multipath stand-in 1.0");
}

JNIEXPORT jstring JNICALL Java_tv_zenmetor_Diversity_getStats(JNIEnv *env, jobject self, jstring session_id, jint type)
{
    char json[512];
    const char *id = session_id ? (*env)->GetStringUTFChars(env, session_id, NULL) : NULL;
    snprintf(json, sizeof json, "{\"session_id\":\"%.200s\",\"type\":%d,\"nb_connection\":%d,\"started\":%s}",
             id && !strpbrk(id, "\"\\") ? id : "", (int) type, nb_connection, started ? "true" : "false");
    if (id)
        (*env)->ReleaseStringUTFChars(env, session_id, id);
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jstring JNICALL Java_tv_zenmetor_Diversity_getJobStats(JNIEnv *env, jobject self, jstring session_id, jint job_id)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL Java_tv_zenmetor_Diversity_startLib(JNIEnv *env, jobject self, jstring args)
{
    started = 1;
    return MULTIPATH_PORT;
}

JNIEXPORT jint JNICALL Java_tv_zenmetor_Diversity_stopLib(JNIEnv *env, jobject self)
{
    started = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_tv_zenmetor_Diversity_setNbConnection(JNIEnv *env, jobject self, jint nb)
{
    nb_connection = nb;
    return 0;
}
