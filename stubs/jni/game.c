/*
 * Stand-in for the game's native library (libgame.so): implements QsmyHelper's native methods and
 * logs what the game receives through android.util.Log, tag "game".
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void logGame(JNIEnv *env, const char *text) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_QsmyHelper_nativeHideEditText(JNIEnv *env, jclass cls, jboolean isMulti) {
    logGame(env, isMulti ? "hideEditText true" : "hideEditText false");
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_QsmyHelper_nativeSetEditTextDialogResult(JNIEnv *env, jclass cls, jboolean isMulti, jbyteArray text) {
    jsize size = (*env)->GetArrayLength(env, text);
    const char *prefix = isMulti ? "setEditTextMultiDialogResult true " : "setEditTextMultiDialogResult false ";
    size_t len = strlen(prefix);
    char *buffer = malloc(len + size + 1);
    memcpy(buffer, prefix, len);
    (*env)->GetByteArrayRegion(env, text, 0, size, (jbyte *) (buffer + len));
    buffer[len + size] = '\0';
    logGame(env, buffer);
    free(buffer);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_QsmyHelper_nativeOnVideoPlayFinished(JNIEnv *env, jclass cls) {
    logGame(env, "OnVideoPlayFinished");
}
