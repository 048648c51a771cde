/* JNI side of jp.co.gallarix.hybridapp.LocalContentsServer: an HTTP/1.1 file server on localhost, over libmicrohttpd. */
#include <jni.h>
#include <arpa/inet.h>
#include <fcntl.h>
#include <limits.h>
#include <regex.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>
#include <microhttpd.h>

/*
 * What the Java builder passes (its Javadoc says the same): routes {URL path prefix, directory},
 * headers {name, value} for every response, extraHeaders {URL path prefix, Cache-Control value},
 * redirects {POSIX extended regex, target with $1..$9}, names tried in a directory, host to bind
 * ("" or "localhost" = 127.0.0.1), threads serving requests (<= 0: the workers given at start).
 * A path takes the route and Cache-Control of its longest matching prefix. TLS is not supported:
 * prefix, extra, enabled, required and mode are not used.
 */
struct pair {
	char *a, *b;
};

struct list {
	int n;
	struct pair *p;
};

struct server {
	struct list headers, caches, routes, redirects;
	regex_t *re;
	char **names, *host;
	int nnames, threads, workers, port, suspended;
	struct MHD_Daemon *d;
};

#define SERVER(h) ((struct server *)(intptr_t)(h))

static const char *types[][2] = {
	{ "html", "text/html; charset=utf-8" }, { "htm", "text/html; charset=utf-8" },
	{ "js", "text/javascript; charset=utf-8" }, { "mjs", "text/javascript; charset=utf-8" },
	{ "css", "text/css; charset=utf-8" }, { "json", "application/json" }, { "map", "application/json" },
	{ "txt", "text/plain; charset=utf-8" }, { "xml", "application/xml" }, { "wasm", "application/wasm" },
	{ "png", "image/png" }, { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" }, { "gif", "image/gif" },
	{ "svg", "image/svg+xml" }, { "webp", "image/webp" }, { "ico", "image/x-icon" },
	{ "woff", "font/woff" }, { "woff2", "font/woff2" }, { "ttf", "font/ttf" }, { "otf", "font/otf" },
	{ "mp3", "audio/mpeg" }, { "m4a", "audio/mp4" }, { "wav", "audio/wav" }, { "mp4", "video/mp4" },
	{ "webm", "video/webm" }, { "pdf", "application/pdf" },
};

static const char *content_type(const char *path)
{
	const char *dot = strrchr(path, '.');
	size_t i;

	for (i = 0; dot && !strchr(dot, '/') && i < sizeof types / sizeof *types; i++)
		if (!strcasecmp(dot + 1, types[i][0]))
			return types[i][1];
	return "application/octet-stream";
}

static char *str(JNIEnv *env, jobject s)
{
	const char *u;
	char *r;

	if (!s)
		return NULL;
	u = (*env)->GetStringUTFChars(env, s, NULL);
	r = strdup(u);
	(*env)->ReleaseStringUTFChars(env, s, u);
	(*env)->DeleteLocalRef(env, s);
	return r;
}

static void add(struct list *l, char *a, char *b)
{
	if (a && b) {
		l->p[l->n].a = a;
		l->p[l->n++].b = b;
	} else {
		free(a);
		free(b);
	}
}

/* The pairs of a String[][] whose rows have two strings. */
static struct list rows(JNIEnv *env, jobjectArray array)
{
	struct list l = { 0, NULL };
	jsize i, n = array ? (*env)->GetArrayLength(env, array) : 0;
	jobjectArray row;

	l.p = calloc(n + 1, sizeof *l.p);
	for (i = 0; i < n; i++) {
		row = (*env)->GetObjectArrayElement(env, array, i);
		if (row && (*env)->GetArrayLength(env, row) >= 2)
			add(&l, str(env, (*env)->GetObjectArrayElement(env, row, 0)), str(env, (*env)->GetObjectArrayElement(env, row, 1)));
		(*env)->DeleteLocalRef(env, row);
	}
	return l;
}

/* The entries of a Map<String, String>. */
static struct list entries(JNIEnv *env, jobject map)
{
	struct list l = { 0, NULL };
	jclass m = (*env)->FindClass(env, "java/util/Map"), e = (*env)->FindClass(env, "java/util/Map$Entry");
	jclass c = (*env)->FindClass(env, "java/util/Collection");
	jmethodID key = (*env)->GetMethodID(env, e, "getKey", "()Ljava/lang/Object;");
	jmethodID value = (*env)->GetMethodID(env, e, "getValue", "()Ljava/lang/Object;");
	jobjectArray array = NULL;
	jobject entry;
	jsize i, n = 0;

	if (map) {
		array = (*env)->CallObjectMethod(env, map, (*env)->GetMethodID(env, m, "entrySet", "()Ljava/util/Set;"));
		array = (*env)->CallObjectMethod(env, array, (*env)->GetMethodID(env, c, "toArray", "()[Ljava/lang/Object;"));
		n = (*env)->GetArrayLength(env, array);
	}
	l.p = calloc(n + 1, sizeof *l.p);
	for (i = 0; i < n; i++) {
		entry = (*env)->GetObjectArrayElement(env, array, i);
		add(&l, str(env, (*env)->CallObjectMethod(env, entry, key)), str(env, (*env)->CallObjectMethod(env, entry, value)));
		(*env)->DeleteLocalRef(env, entry);
	}
	return l;
}

static void free_list(struct list *l)
{
	int i;

	for (i = 0; i < l->n; i++) {
		free(l->p[i].a);
		free(l->p[i].b);
	}
	free(l->p);
}

/* The pair whose prefix (a) is the longest that starts path, or NULL. */
static struct pair *longest(struct list *l, const char *path)
{
	struct pair *best = NULL;
	size_t n, max = 0;
	int i;

	for (i = 0; i < l->n; i++) {
		n = strlen(l->p[i].a);
		if ((!best || n > max) && !strncmp(path, l->p[i].a, n)) {
			best = &l->p[i];
			max = n;
		}
	}
	return best;
}

/* The target of the first redirect whose pattern matches path, with $1..$9 filled in, or NULL. */
static char *redirect(struct server *s, const char *path)
{
	regmatch_t m[10];
	const char *t;
	char *r, *o;
	int i, g;

	for (i = 0; i < s->redirects.n; i++) {
		if (regexec(&s->re[i], path, 10, m, 0))
			continue;
		t = s->redirects.p[i].b;
		o = r = malloc((strlen(t) + 1) * (strlen(path) + 1));
		for (; *t; t++) {
			g = t[0] == '$' && t[1] >= '1' && t[1] <= '9' ? t[1] - '0' : 0;
			if (!g) {
				*o++ = *t;
				continue;
			}
			if (m[g].rm_so >= 0) {
				memcpy(o, path + m[g].rm_so, m[g].rm_eo - m[g].rm_so);
				o += m[g].rm_eo - m[g].rm_so;
			}
			t++;
		}
		*o = 0;
		return r;
	}
	return NULL;
}

/* Whether a part of path is "..". */
int has_dotdot(const char *path)
{
	const char *p;

	for (p = path; (p = strstr(p, "..")); p += 2)
		if ((p == path || p[-1] == '/') && (p[2] == '/' || !p[2]))
			return 1;
	return 0;
}

/*
 * Opens the file for a URL path: 200 with fd, size and type; 301 with location for a directory
 * named without its final '/'; else 404.
 */
static int find(struct server *s, const char *url, int *fd, struct stat *st, const char **type, char **location)
{
	struct pair *route = longest(&s->routes, url);
	char path[PATH_MAX], *end;
	int i;

	if (!route || has_dotdot(url) ||
	    snprintf(path, sizeof path, "%s/%s", route->b, url + strlen(route->a)) >= sizeof path || stat(path, st))
		return 404;
	if (S_ISDIR(st->st_mode)) {
		if (url[strlen(url) - 1] != '/') {
			*location = malloc(strlen(url) + 2);
			sprintf(*location, "%s/", url);
			return 301;
		}
		end = path + strlen(path);
		for (i = 0; i < s->nnames; i++)
			if (snprintf(end, path + sizeof path - end, "/%s", s->names[i]) < path + sizeof path - end &&
			    !stat(path, st) && S_ISREG(st->st_mode))
				break;
		if (i == s->nnames)
			return 404;
	}
	if (!S_ISREG(st->st_mode) || (*fd = open(path, O_RDONLY | O_CLOEXEC)) < 0)
		return 404;
	*type = content_type(path);
	return 200;
}

static enum MHD_Result answer(void *cls, struct MHD_Connection *con, const char *url, const char *method,
			      const char *version, const char *data, size_t *size, void **state)
{
	struct server *s = cls;
	struct MHD_Response *r;
	struct pair *cache;
	struct stat st;
	const char *type = "text/plain; charset=utf-8", *body;
	char *location = NULL;
	int i, fd = -1, status;
	enum MHD_Result ret;

	if (strcmp(method, "GET") && strcmp(method, "HEAD"))
		status = 405;
	else if ((location = redirect(s, url)))
		status = 302;
	else
		status = find(s, url, &fd, &st, &type, &location);
	if (status == 200) {
		r = MHD_create_response_from_fd(st.st_size, fd);
	} else {
		body = status == 404 ? "Not Found\n" : status == 405 ? "Method Not Allowed\n" : "Moved\n";
		r = MHD_create_response_from_buffer(strlen(body), (void *)body, MHD_RESPMEM_PERSISTENT);
	}
	if (!r)
		return MHD_NO;
	MHD_add_response_header(r, "Content-Type", type);
	if (location)
		MHD_add_response_header(r, "Location", location);
	if (status == 405)
		MHD_add_response_header(r, "Allow", "GET, HEAD");
	for (i = 0; i < s->headers.n; i++)
		MHD_add_response_header(r, s->headers.p[i].a, s->headers.p[i].b);
	if ((cache = longest(&s->caches, url)))
		MHD_add_response_header(r, "Cache-Control", cache->b);
	ret = MHD_queue_response(con, status, r);
	MHD_destroy_response(r);
	free(location);
	return ret;
}

/* Listens on port (0: any free one); returns the bound port, or -1. */
static int start(struct server *s, int port)
{
	struct sockaddr_in sa = { .sin_family = AF_INET, .sin_port = htons(port) };
	int threads = s->threads > 0 ? s->threads : s->workers;
	const char *host = *s->host && strcmp(s->host, "localhost") ? s->host : "127.0.0.1";

	if (inet_pton(AF_INET, host, &sa.sin_addr) != 1)
		return -1;
	s->d = MHD_start_daemon(MHD_USE_AUTO_INTERNAL_THREAD, port, NULL, NULL, answer, s,
				MHD_OPTION_SOCK_ADDR, &sa,
				MHD_OPTION_THREAD_POOL_SIZE, (unsigned int)(threads > 1 ? threads : 0),
				MHD_OPTION_END);
	if (!s->d)
		return -1;
	return s->port = MHD_get_daemon_info(s->d, MHD_DAEMON_INFO_BIND_PORT)->port;
}

static void stop(struct server *s)
{
	if (s->d)
		MHD_stop_daemon(s->d);
	s->d = NULL;
}

JNIEXPORT jlong JNICALL Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeCreateInstance(JNIEnv *env, jobject thiz,
	jstring prefix, jstring host, jobject headers, jobject extraHeaders, jstring extra, jboolean enabled, jboolean required,
	jobjectArray routes, jobjectArray names, jint mode, jint threads, jobjectArray redirects)
{
	struct server *s = calloc(1, sizeof *s);
	struct list l = rows(env, redirects);
	jsize i, n = names ? (*env)->GetArrayLength(env, names) : 0;

	s->host = host ? str(env, host) : strdup("");
	s->headers = entries(env, headers);
	s->caches = entries(env, extraHeaders);
	s->routes = rows(env, routes);
	s->redirects.p = l.p; /* keeps the rows whose pattern compiles */
	s->re = calloc(l.n + 1, sizeof *s->re);
	for (i = 0; i < l.n; i++)
		if (!regcomp(&s->re[s->redirects.n], l.p[i].a, REG_EXTENDED)) {
			s->redirects.p[s->redirects.n++] = l.p[i];
		} else {
			free(l.p[i].a);
			free(l.p[i].b);
		}
	s->names = calloc(n + 1, sizeof *s->names);
	for (i = 0; i < n; i++)
		if ((s->names[s->nnames] = str(env, (*env)->GetObjectArrayElement(env, names, i))))
			s->nnames++;
	s->threads = threads;
	return (jlong)(intptr_t)s;
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeDestroyInstance(JNIEnv *env, jobject thiz, jlong h)
{
	struct server *s = SERVER(h);
	int i;

	if (!s)
		return;
	stop(s);
	for (i = 0; i < s->redirects.n; i++)
		regfree(&s->re[i]);
	for (i = 0; i < s->nnames; i++)
		free(s->names[i]);
	free_list(&s->headers);
	free_list(&s->caches);
	free_list(&s->routes);
	free_list(&s->redirects);
	free(s->re);
	free(s->names);
	free(s->host);
	free(s);
}

JNIEXPORT jint JNICALL Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeStartListening(JNIEnv *env, jobject thiz, jlong h, jint port, jint workers)
{
	if (!SERVER(h))
		return -1;
	stop(SERVER(h));
	SERVER(h)->suspended = 0;
	SERVER(h)->workers = workers;
	return start(SERVER(h), port);
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeStopListening(JNIEnv *env, jobject thiz, jlong h)
{
	if (SERVER(h)) {
		stop(SERVER(h));
		SERVER(h)->suspended = 0;
	}
}

JNIEXPORT jboolean JNICALL Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeIsListening(JNIEnv *env, jobject thiz, jlong h)
{
	return SERVER(h) && SERVER(h)->d;
}

JNIEXPORT jint JNICALL Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeGetListenPortNumber(JNIEnv *env, jobject thiz, jlong h)
{
	return SERVER(h) && SERVER(h)->d ? SERVER(h)->port : 0;
}

/* Suspending stops listening but keeps the port, which resuming tries first. */
JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeSuspendListening(JNIEnv *env, jobject thiz, jlong h)
{
	if (SERVER(h) && SERVER(h)->d) {
		stop(SERVER(h));
		SERVER(h)->suspended = 1;
	}
}

JNIEXPORT jboolean JNICALL Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeIsSuspended(JNIEnv *env, jobject thiz, jlong h)
{
	return SERVER(h) && SERVER(h)->suspended;
}

/* Returns the port listened on after resuming, or -1. */
JNIEXPORT jint JNICALL Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeResumeListening(JNIEnv *env, jobject thiz, jlong h)
{
	struct server *s = SERVER(h);

	if (!s || !s->suspended)
		return s && s->d ? s->port : -1;
	s->suspended = 0;
	return start(s, s->port) > 0 ? s->port : start(s, 0);
}

JNIEXPORT jboolean JNICALL Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeIsTlsSupported(JNIEnv *env, jobject thiz, jlong h)
{
	return JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_jp_co_gallarix_hybridapp_LocalContentsServer_nativeExportClientCredential(JNIEnv *env, jobject thiz, jlong h, jstring name)
{
	return NULL;
}
