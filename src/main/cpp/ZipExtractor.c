/* JNI side of jp.co.gallarix.hybridapp.ZipExtractor, over Debian's libzip. */
#include <jni.h>
#include <fcntl.h>
#include <stdatomic.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <zip.h>

/*
 * nativeExtract runs on the caller's thread; nativeCancel, from any thread, sets a flag that it
 * checks between chunks. The callbacks get the archive's path as src and the written path as dst;
 * nativeOnProgress's counts are: bytes written of this entry and its size, the entry's index and
 * the entry count, compressed bytes of the entries done and of all, and bytes written of all
 * entries and their total size. nativeOnFinish gets one of these codes.
 */
enum { DONE, FAILED, CANCELLED };

struct zx {
	zip_t *za;
	char *path;
	atomic_int cancel;
};

#define ZX(h) ((struct zx *)(intptr_t)(h))

int has_dotdot(const char *path); /* LocalContentsServer.c */

/* An entry name is safe when it is relative and has no ".." part. */
static int safe(const char *name)
{
	return *name && *name != '/' && !has_dotdot(name);
}

/* Makes each directory of path up to its last '/'. */
static void mkdirs(char *path)
{
	char *s;

	for (s = strchr(path + 1, '/'); s; s = strchr(s + 1, '/')) {
		*s = 0;
		mkdir(path, 0755);
		*s = '/';
	}
}

JNIEXPORT jlong JNICALL Java_jp_co_gallarix_hybridapp_ZipExtractor_nativeCreateInstance(JNIEnv *env, jobject thiz)
{
	return (jlong)(intptr_t)calloc(1, sizeof(struct zx));
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_ZipExtractor_nativeClose(JNIEnv *env, jobject thiz, jlong h)
{
	if (!ZX(h))
		return;
	if (ZX(h)->za)
		zip_discard(ZX(h)->za);
	free(ZX(h)->path);
	ZX(h)->za = NULL;
	ZX(h)->path = NULL;
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_ZipExtractor_nativeDestroyInstance(JNIEnv *env, jobject thiz, jlong h)
{
	Java_jp_co_gallarix_hybridapp_ZipExtractor_nativeClose(env, thiz, h);
	free(ZX(h));
}

JNIEXPORT jboolean JNICALL Java_jp_co_gallarix_hybridapp_ZipExtractor_nativeOpen(JNIEnv *env, jobject thiz, jlong h, jstring path)
{
	const char *p;
	int err;

	if (!ZX(h) || !path)
		return JNI_FALSE;
	Java_jp_co_gallarix_hybridapp_ZipExtractor_nativeClose(env, thiz, h);
	p = (*env)->GetStringUTFChars(env, path, NULL);
	ZX(h)->za = zip_open(p, ZIP_RDONLY, &err);
	ZX(h)->path = strdup(p);
	atomic_store(&ZX(h)->cancel, 0);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return ZX(h)->za != NULL;
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_ZipExtractor_nativeCancel(JNIEnv *env, jobject thiz, jlong h)
{
	if (ZX(h))
		atomic_store(&ZX(h)->cancel, 1);
}

static int extract(JNIEnv *env, jobject thiz, struct zx *z, const char *dst)
{
	jclass c = (*env)->FindClass(env, "jp/co/gallarix/hybridapp/ZipExtractor");
	jmethodID entry = (*env)->GetMethodID(env, c, "nativeOnEntry", "(Ljava/lang/String;Ljava/lang/String;II)V");
	jmethodID progress = (*env)->GetMethodID(env, c, "nativeOnProgress", "(Ljava/lang/String;Ljava/lang/String;IIIIIIII)V");
	jstring src = (*env)->NewStringUTF(env, z->path), out;
	zip_int64_t i, count = zip_get_num_entries(z->za, 0), n;
	zip_uint64_t total = 0, ctotal = 0, done = 0, cdone = 0, bytes;
	zip_stat_t st;
	zip_file_t *zf;
	char buf[65536], *path;
	int fd, code = DONE;

	for (i = 0; i < count; i++)
		if (zip_stat_index(z->za, i, 0, &st) || !safe(st.name))
			return FAILED;
		else
			total += st.size, ctotal += st.comp_size;
	for (i = 0; i < count && code == DONE; i++) {
		zip_stat_index(z->za, i, 0, &st);
		path = malloc(strlen(dst) + strlen(st.name) + 2);
		sprintf(path, "%s/%s", dst, st.name);
		out = (*env)->NewStringUTF(env, path);
		(*env)->CallVoidMethod(env, thiz, entry, src, out, (jint)st.size, (jint)i);
		code = (*env)->ExceptionCheck(env) ? FAILED : DONE;
		if (code == DONE)
			mkdirs(path);
		if (code == DONE && st.name[strlen(st.name) - 1] != '/') {
			fd = open(path, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0644);
			zf = fd < 0 ? NULL : zip_fopen_index(z->za, i, 0);
			for (bytes = 0; code == DONE; ) {
				if (!zf)
					code = FAILED;
				else if (atomic_load(&z->cancel))
					code = CANCELLED;
				else if ((n = zip_fread(zf, buf, sizeof buf)) < 0 || write(fd, buf, n) != n)
					code = FAILED;
				else {
					bytes += n;
					done += n;
					if (bytes >= st.size)
						cdone += st.comp_size;
					(*env)->CallVoidMethod(env, thiz, progress, src, out, (jint)bytes, (jint)st.size, (jint)i,
						(jint)count, (jint)cdone, (jint)ctotal, (jint)done, (jint)total);
					if ((*env)->ExceptionCheck(env))
						code = FAILED;
					else if (n == 0 || bytes >= st.size)
						break;
				}
			}
			/* The read at the end of the entry is the one that checks its CRC. */
			if (code == DONE && zip_fread(zf, buf, sizeof buf) != 0)
				code = FAILED;
			if (zf)
				zip_fclose(zf);
			if (fd >= 0 && close(fd))
				code = FAILED;
		}
		(*env)->DeleteLocalRef(env, out);
		free(path);
	}
	return code;
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_ZipExtractor_nativeExtract(JNIEnv *env, jobject thiz, jlong h, jstring dst)
{
	jclass c = (*env)->FindClass(env, "jp/co/gallarix/hybridapp/ZipExtractor");
	const char *d;
	int code = FAILED;

	if (ZX(h) && ZX(h)->za && dst) {
		d = (*env)->GetStringUTFChars(env, dst, NULL);
		code = extract(env, thiz, ZX(h), d);
		(*env)->ReleaseStringUTFChars(env, dst, d);
	}
	if (!(*env)->ExceptionCheck(env))
		(*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, c, "nativeOnFinish", "(I)V"), code);
}
