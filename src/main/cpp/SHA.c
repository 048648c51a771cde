/* JNI side of jp.co.gallarix.hybridapp.SHA: SHA-256 digests with OpenSSL's EVP API. */
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <unistd.h>
#include <openssl/evp.h>

/*
 * SHA has no handle field, so the streaming calls keep one context per calling thread, and
 * nativeCreateInstance and nativeDestroyInstance have nothing to make or free. The one-shot
 * digests keep no state.
 */
static pthread_key_t key;
static pthread_once_t once = PTHREAD_ONCE_INIT;

static void free_context(void *c)
{
	EVP_MD_CTX_free(c);
}

static void make_key(void)
{
	pthread_key_create(&key, free_context);
}

/* This thread's context, started afresh when new or when restart is set. */
static EVP_MD_CTX *context(int restart)
{
	EVP_MD_CTX *c;

	pthread_once(&once, make_key);
	c = pthread_getspecific(key);
	if (!c) {
		c = EVP_MD_CTX_new();
		pthread_setspecific(key, c);
		restart = 1;
	}
	if (restart)
		EVP_DigestInit_ex(c, EVP_sha256(), NULL);
	return c;
}

static jbyteArray finish(JNIEnv *env, EVP_MD_CTX *c)
{
	unsigned char md[EVP_MAX_MD_SIZE];
	unsigned int n;
	jbyteArray a;

	if (!EVP_DigestFinal_ex(c, md, &n) || !(a = (*env)->NewByteArray(env, n)))
		return NULL;
	(*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *)md);
	return a;
}

static jbyteArray digest(JNIEnv *env, const void *p, size_t n)
{
	EVP_MD_CTX *c = EVP_MD_CTX_new();
	jbyteArray a;

	EVP_DigestInit_ex(c, EVP_sha256(), NULL);
	EVP_DigestUpdate(c, p, n);
	a = finish(env, c);
	EVP_MD_CTX_free(c);
	return a;
}

/* Digest of what is left to read from fd; NULL when a read fails. */
static jbyteArray digest_fd(JNIEnv *env, int fd)
{
	EVP_MD_CTX *c = EVP_MD_CTX_new();
	char buf[65536];
	ssize_t n;
	jbyteArray a = NULL;

	EVP_DigestInit_ex(c, EVP_sha256(), NULL);
	while ((n = read(fd, buf, sizeof buf)) > 0)
		EVP_DigestUpdate(c, buf, n);
	if (n == 0)
		a = finish(env, c);
	EVP_MD_CTX_free(c);
	return a;
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_SHA_nativeCreateInstance(JNIEnv *env, jobject thiz, jint bits)
{
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_SHA_nativeDestroyInstance(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT jbyteArray JNICALL Java_jp_co_gallarix_hybridapp_SHA_nativeCalcFileDigest(JNIEnv *env, jobject thiz, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	int fd = open(p, O_RDONLY | O_CLOEXEC);
	jbyteArray a = NULL;

	(*env)->ReleaseStringUTFChars(env, path, p);
	if (fd >= 0) {
		a = digest_fd(env, fd);
		close(fd);
	}
	return a;
}

JNIEXPORT jbyteArray JNICALL Java_jp_co_gallarix_hybridapp_SHA_nativeCalcFdDigest(JNIEnv *env, jobject thiz, jint fd)
{
	return digest_fd(env, fd);
}

JNIEXPORT jbyteArray JNICALL Java_jp_co_gallarix_hybridapp_SHA_nativeCalcByteArrayDigest(JNIEnv *env, jobject thiz, jbyteArray data)
{
	jsize n = (*env)->GetArrayLength(env, data);
	jbyte *p = (*env)->GetByteArrayElements(env, data, NULL);
	jbyteArray a = digest(env, p, n);

	(*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
	return a;
}

/* Digest of the bytes from the buffer's position to its limit, direct or array-backed. */
JNIEXPORT jbyteArray JNICALL Java_jp_co_gallarix_hybridapp_SHA_nativeCalcByteBufferDigest(JNIEnv *env, jobject thiz, jobject buffer)
{
	jclass c = (*env)->FindClass(env, "java/nio/ByteBuffer");
	jint pos = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, c, "position", "()I"));
	jint lim = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, c, "limit", "()I"));
	char *p = (*env)->GetDirectBufferAddress(env, buffer);
	jbyteArray array, a;
	jbyte *b;
	jint off;

	if (p)
		return digest(env, p + pos, lim - pos);
	array = (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, c, "array", "()[B"));
	if ((*env)->ExceptionCheck(env))
		return NULL;
	off = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, c, "arrayOffset", "()I"));
	b = (*env)->GetByteArrayElements(env, array, NULL);
	a = digest(env, b + off + pos, lim - pos);
	(*env)->ReleaseByteArrayElements(env, array, b, JNI_ABORT);
	return a;
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_SHA_nativeInitializeDigest(JNIEnv *env, jobject thiz)
{
	context(1);
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_SHA_nativeUpdateByteArrayDigest(JNIEnv *env, jobject thiz, jbyteArray data, jint length)
{
	jsize n = (*env)->GetArrayLength(env, data);
	jbyte *p = (*env)->GetByteArrayElements(env, data, NULL);

	EVP_DigestUpdate(context(0), p, length < 0 ? 0 : length < n ? length : n);
	(*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
}

/* Ends this thread's digest and starts the next. */
JNIEXPORT jbyteArray JNICALL Java_jp_co_gallarix_hybridapp_SHA_nativeFinalizeDigest(JNIEnv *env, jobject thiz)
{
	jbyteArray a = finish(env, context(0));

	context(1);
	return a;
}

JNIEXPORT jint JNICALL Java_jp_co_gallarix_hybridapp_SHA_nativeGetBlockSize(JNIEnv *env, jobject thiz)
{
	return EVP_MD_block_size(EVP_sha256());
}

JNIEXPORT jint JNICALL Java_jp_co_gallarix_hybridapp_SHA_nativeGetDigestSize(JNIEnv *env, jobject thiz)
{
	return EVP_MD_size(EVP_sha256());
}
