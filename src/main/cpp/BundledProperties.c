/* JNI side of jp.co.gallarix.hybridapp.BundledProperties. */

/*
 * The unnamed asset this class was made to read holds data hidden from a reader. It is not
 * decoded, and no plain data stands in its place: the native side keeps a handle, reads nothing,
 * and returns an empty item array.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

JNIEXPORT jlong JNICALL Java_jp_co_gallarix_hybridapp_BundledProperties_nativeCreateInstance(JNIEnv *env, jobject thiz)
{
	return (jlong)(intptr_t)calloc(1, 1);
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_BundledProperties_nativeDestroyInstance(JNIEnv *env, jobject thiz, jlong h)
{
	free((void *)(intptr_t)h);
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_BundledProperties_nativeInitialize(JNIEnv *env, jobject thiz, jlong h, jobject assets)
{
}

JNIEXPORT jobjectArray JNICALL Java_jp_co_gallarix_hybridapp_BundledProperties_nativeGetLocalStorageInitialItems(JNIEnv *env, jobject thiz, jlong h)
{
	jclass c = (*env)->FindClass(env, "jp/co/gallarix/hybridapp/BundledProperties$LocalStorageInitialItem");
	return c ? (*env)->NewObjectArray(env, 0, c, NULL) : NULL;
}
