/* JNI side of jp.co.gallarix.hybridapp.LevelDB, over Debian's LevelDB C API. */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <leveldb/c.h>

/*
 * Java frees iterators in finalize, maybe after close(), and passes handle 0 once closed.
 * So a database keeps a list of its live iterators and destroys them before it closes; an
 * iterator then stays an empty shell until Java frees it. Closing and adding or freeing an
 * iterator take the lock for writing, the other calls for reading.
 */
struct iter {
	leveldb_iterator_t *it;
	struct db *db;
	struct iter *next;
};

struct db {
	leveldb_t *db;
	struct iter *iters;
};

static pthread_rwlock_t lock = PTHREAD_RWLOCK_INITIALIZER;

#define DB(h) ((struct db *)(intptr_t)(h))
#define ITER(h) ((struct iter *)(intptr_t)(h))

static char *bytes(JNIEnv *env, jbyteArray a, size_t *n)
{
	char *p;

	*n = a ? (*env)->GetArrayLength(env, a) : 0;
	p = malloc(*n + 1);
	if (a)
		(*env)->GetByteArrayRegion(env, a, 0, *n, (jbyte *)p);
	return p;
}

static jbyteArray array(JNIEnv *env, const char *p, size_t n)
{
	jbyteArray a = (*env)->NewByteArray(env, n);

	if (a)
		(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)p);
	return a;
}

JNIEXPORT jlong JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeCreateInstance(JNIEnv *env, jobject thiz, jstring name, jobject o)
{
	leveldb_options_t *opt = leveldb_options_create();
	leveldb_t *ldb;
	struct db *d = NULL;
	const char *path;
	char *err = NULL;

	if (o) {
		jclass c = (*env)->GetObjectClass(env, o);
#define FIELD(type, name, sig) (*env)->Get##type##Field(env, o, (*env)->GetFieldID(env, c, name, sig))
		leveldb_options_set_create_if_missing(opt, FIELD(Boolean, "create_if_missing", "Z"));
		leveldb_options_set_error_if_exists(opt, FIELD(Boolean, "error_if_exists", "Z"));
		leveldb_options_set_paranoid_checks(opt, FIELD(Boolean, "paranoid_checks", "Z"));
		leveldb_options_set_write_buffer_size(opt, FIELD(Long, "write_buffer_size", "J"));
		leveldb_options_set_max_open_files(opt, FIELD(Int, "max_open_files", "I"));
		leveldb_options_set_block_size(opt, FIELD(Long, "block_size", "J"));
		leveldb_options_set_block_restart_interval(opt, FIELD(Int, "block_restart_interval", "I"));
		leveldb_options_set_max_file_size(opt, FIELD(Long, "max_file_size", "J"));
		leveldb_options_set_compression(opt, FIELD(Int, "compression", "I"));
	}
	path = (*env)->GetStringUTFChars(env, name, NULL);
	ldb = leveldb_open(opt, path, &err);
	(*env)->ReleaseStringUTFChars(env, name, path);
	leveldb_options_destroy(opt);
	if (ldb) {
		d = calloc(1, sizeof *d);
		d->db = ldb;
	} else {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), err);
		leveldb_free(err);
	}
	return (jlong)(intptr_t)d;
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeClose(JNIEnv *env, jobject thiz, jlong h)
{
	struct db *d = DB(h);
	struct iter *i;

	if (!d)
		return;
	pthread_rwlock_wrlock(&lock);
	for (i = d->iters; i; i = i->next) {
		leveldb_iter_destroy(i->it);
		i->it = NULL;
		i->db = NULL;
	}
	leveldb_close(d->db);
	free(d);
	pthread_rwlock_unlock(&lock);
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeDestroyInstance(JNIEnv *env, jobject thiz, jlong h)
{
	Java_jp_co_gallarix_hybridapp_LevelDB_nativeClose(env, thiz, h);
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativePut(JNIEnv *env, jobject thiz, jlong h, jbyteArray key, jbyteArray value)
{
	leveldb_writeoptions_t *wo = leveldb_writeoptions_create();
	size_t kn, vn;
	char *k = bytes(env, key, &kn), *v = bytes(env, value, &vn), *err = NULL;

	pthread_rwlock_rdlock(&lock);
	if (DB(h))
		leveldb_put(DB(h)->db, wo, k, kn, v, vn, &err);
	pthread_rwlock_unlock(&lock);
	leveldb_free(err);
	leveldb_writeoptions_destroy(wo);
	free(k);
	free(v);
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeDelete(JNIEnv *env, jobject thiz, jlong h, jbyteArray key)
{
	leveldb_writeoptions_t *wo = leveldb_writeoptions_create();
	size_t kn;
	char *k = bytes(env, key, &kn), *err = NULL;

	pthread_rwlock_rdlock(&lock);
	if (DB(h))
		leveldb_delete(DB(h)->db, wo, k, kn, &err);
	pthread_rwlock_unlock(&lock);
	leveldb_free(err);
	leveldb_writeoptions_destroy(wo);
	free(k);
}

JNIEXPORT jbyteArray JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeGet(JNIEnv *env, jobject thiz, jlong h, jbyteArray key)
{
	leveldb_readoptions_t *ro = leveldb_readoptions_create();
	size_t kn, vn;
	char *k = bytes(env, key, &kn), *v = NULL, *err = NULL;
	jbyteArray r = NULL;

	pthread_rwlock_rdlock(&lock);
	if (DB(h))
		v = leveldb_get(DB(h)->db, ro, k, kn, &vn, &err);
	pthread_rwlock_unlock(&lock);
	if (v)
		r = array(env, v, vn);
	leveldb_free(v);
	leveldb_free(err);
	leveldb_readoptions_destroy(ro);
	free(k);
	return r;
}

JNIEXPORT jlong JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeNewIterator(JNIEnv *env, jobject thiz, jlong h)
{
	leveldb_readoptions_t *ro;
	struct iter *i = NULL;

	pthread_rwlock_wrlock(&lock);
	if (DB(h)) {
		ro = leveldb_readoptions_create();
		i = calloc(1, sizeof *i);
		i->it = leveldb_create_iterator(DB(h)->db, ro);
		i->db = DB(h);
		i->next = i->db->iters;
		i->db->iters = i;
		leveldb_iter_seek_to_first(i->it);
		leveldb_readoptions_destroy(ro);
	}
	pthread_rwlock_unlock(&lock);
	return (jlong)(intptr_t)i;
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeDestroyIterator(JNIEnv *env, jobject thiz, jlong h)
{
	struct iter *i = ITER(h), **p;

	if (!i)
		return;
	pthread_rwlock_wrlock(&lock);
	if (i->db) {
		for (p = &i->db->iters; *p != i; p = &(*p)->next)
			;
		*p = i->next;
		leveldb_iter_destroy(i->it);
	}
	free(i);
	pthread_rwlock_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeIteratorHasNext(JNIEnv *env, jobject thiz, jlong h)
{
	jboolean r;

	pthread_rwlock_rdlock(&lock);
	r = ITER(h) && ITER(h)->it && leveldb_iter_valid(ITER(h)->it);
	pthread_rwlock_unlock(&lock);
	return r;
}

JNIEXPORT jobject JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeIteratorNext(JNIEnv *env, jobject thiz, jlong h)
{
	jclass c = (*env)->FindClass(env, "java/util/AbstractMap$SimpleImmutableEntry");
	jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/Object;Ljava/lang/Object;)V");
	jobject r = NULL;
	const char *k, *v;
	size_t kn, vn;

	pthread_rwlock_rdlock(&lock);
	if (ITER(h) && ITER(h)->it && leveldb_iter_valid(ITER(h)->it)) {
		k = leveldb_iter_key(ITER(h)->it, &kn);
		v = leveldb_iter_value(ITER(h)->it, &vn);
		r = (*env)->NewObject(env, c, init, array(env, k, kn), array(env, v, vn));
		leveldb_iter_next(ITER(h)->it);
	}
	pthread_rwlock_unlock(&lock);
	return r;
}
