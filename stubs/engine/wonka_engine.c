/*
 * Stand-in for the game's native engine libWonka. The real engine is not rebuilt.
 * This is a plain C JNI library that exports every `native` method the Java files declare:
 *  - a callback (void native) prints one line "[engine] <Class>.<method>(<args>)" to standard
 *    output, and appends the same line to the file named by $WONKA_ENGINE_LOG when that is set;
 *  - a getter returns what the engine was last told, or a plain empty/zero value;
 *  - the NetworkManager curl natives do real HTTP with libcurl. The answer is "Success:<code>" or
 *    "<Stage>:<curl code>", and the body is kept so it can be read after the call.
 * Control characters inside printed values are escaped (\n, \r, \t, \xHH), so each call stays
 * on one line.
 */
#include <jni.h>
#include <curl/curl.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

static JavaVM *g_vm;
static pthread_mutex_t g_out_lock = PTHREAD_MUTEX_INITIALIZER;

/* ---------- a small growable string ---------- */

typedef struct { char *p; size_t n, cap; int args; } sb;

static void sb_putn(sb *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 128;
        while (cap < b->n + n + 1) cap *= 2;
        char *p = realloc(b->p, cap);
        if (!p) return;
        b->p = p; b->cap = cap;
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
    b->p[b->n] = 0;
}

static void sb_puts(sb *b, const char *s) { sb_putn(b, s, strlen(s)); }

static void sb_printf(sb *b, const char *fmt, ...) {
    char tmp[64];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    if (n > 0) sb_putn(b, tmp, (size_t)n < sizeof tmp ? (size_t)n : sizeof tmp - 1);
}

/* Appends text, escaping control characters; at most max bytes (0 = no limit). */
static void sb_text(sb *b, const char *s, size_t n, size_t max) {
    size_t lim = (max && n > max) ? max : n;
    for (size_t i = 0; i < lim; i++) {
        unsigned char c = (unsigned char)s[i];
        if (c == '\n') sb_puts(b, "\\n");
        else if (c == '\r') sb_puts(b, "\\r");
        else if (c == '\t') sb_puts(b, "\\t");
        else if (c < 0x20 || c == 0x7f) sb_printf(b, "\\x%02x", c);
        else sb_putn(b, (const char *)&c, 1);
    }
    if (lim < n) sb_printf(b, "...(%zu more bytes)", n - lim);
}

/* ---------- Java values ---------- */

/* Real UTF-8 of a Java string (not JNI's modified UTF-8), malloc'd; NULL for a null string. */
static char *jstr_utf8(JNIEnv *env, jstring s, size_t *len) {
    if (!s) { if (len) *len = 0; return NULL; }
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *u = (*env)->GetStringChars(env, s, NULL);
    char *out = malloc((size_t)n * 3 + 1), *o = out;
    for (jsize i = 0; out && u && i < n; i++) {
        unsigned c = u[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000)
            c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00);
        if (c < 0x80) *o++ = (char)c;
        else if (c < 0x800) { *o++ = (char)(0xC0 | c >> 6); *o++ = (char)(0x80 | (c & 0x3F)); }
        else if (c < 0x10000) {
            *o++ = (char)(0xE0 | c >> 12); *o++ = (char)(0x80 | (c >> 6 & 0x3F));
            *o++ = (char)(0x80 | (c & 0x3F));
        } else {
            *o++ = (char)(0xF0 | c >> 18); *o++ = (char)(0x80 | (c >> 12 & 0x3F));
            *o++ = (char)(0x80 | (c >> 6 & 0x3F)); *o++ = (char)(0x80 | (c & 0x3F));
        }
    }
    if (u) (*env)->ReleaseStringChars(env, s, u);
    if (!out) { if (len) *len = 0; return NULL; }
    *o = 0;
    if (len) *len = (size_t)(o - out);
    return out;
}

static void sb_jstr(sb *b, JNIEnv *env, jstring s) {
    size_t n;
    char *t = jstr_utf8(env, s, &n);
    if (!t) { sb_puts(b, "null"); return; }
    sb_text(b, t, n, 0);
    free(t);
}

static void sb_jstrarr(sb *b, JNIEnv *env, jobjectArray a) {
    if (!a) { sb_puts(b, "null"); return; }
    jsize n = (*env)->GetArrayLength(env, a);
    sb_puts(b, "[");
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring)(*env)->GetObjectArrayElement(env, a, i);
        if (i) sb_puts(b, ", ");
        sb_jstr(b, env, s);
        if (s) (*env)->DeleteLocalRef(env, s);
    }
    sb_puts(b, "]");
}

/* A byte[] as "<n> bytes", followed by ": <text>" when it looks like text. */
static void sb_jbytes(sb *b, JNIEnv *env, jbyteArray a, size_t max) {
    if (!a) { sb_puts(b, "null"); return; }
    jsize n = (*env)->GetArrayLength(env, a);
    sb_printf(b, "%d bytes", (int)n);
    if (n == 0) return;
    char *t = malloc((size_t)n);
    if (!t) return;
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)t);
    int text = 1;
    for (jsize i = 0; i < n && text; i++) {
        unsigned char c = (unsigned char)t[i];
        if ((c < 0x20 && c != '\n' && c != '\r' && c != '\t') || c == 0x7f) text = 0;
    }
    if (text) { sb_puts(b, ": "); sb_text(b, t, (size_t)n, max); }
    free(t);
}

static void sb_jobject(sb *b, JNIEnv *env, jobject o) {
    if (!o) { sb_puts(b, "null"); return; }
    jclass ia = (*env)->FindClass(env, "[I");
    if (ia && (*env)->IsInstanceOf(env, o, ia)) {
        jsize n = (*env)->GetArrayLength(env, (jintArray)o);
        jint *v = (*env)->GetIntArrayElements(env, (jintArray)o, NULL);
        sb_puts(b, "[");
        for (jsize i = 0; v && i < n; i++) sb_printf(b, i ? ", %d" : "%d", (int)v[i]);
        sb_puts(b, "]");
        if (v) (*env)->ReleaseIntArrayElements(env, (jintArray)o, v, JNI_ABORT);
    } else {
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        jclass oc = (*env)->FindClass(env, "java/lang/Object");
        jmethodID ts = (*env)->GetMethodID(env, oc, "toString", "()Ljava/lang/String;");
        jstring s = (jstring)(*env)->CallObjectMethod(env, o, ts);
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); sb_puts(b, "<toString failed>"); }
        else sb_jstr(b, env, s);
        if (s) (*env)->DeleteLocalRef(env, s);
        (*env)->DeleteLocalRef(env, oc);
    }
    if (ia) (*env)->DeleteLocalRef(env, ia);
}

/* ---------- the report line ---------- */

static void line_begin(sb *b, const char *name) {
    memset(b, 0, sizeof *b);
    sb_puts(b, "[engine] ");
    sb_puts(b, name);
    sb_puts(b, "(");
}

static void sep(sb *b) { if (b->args++) sb_puts(b, ", "); }
static void arg_str(sb *b, JNIEnv *env, jstring s) { sep(b); sb_jstr(b, env, s); }
static void arg_int(sb *b, jint v) { sep(b); sb_printf(b, "%d", (int)v); }
static void arg_long(sb *b, jlong v) { sep(b); sb_printf(b, "%lld", (long long)v); }
static void arg_bool(sb *b, jboolean v) { sep(b); sb_puts(b, v ? "true" : "false"); }

static void emit(const char *s, size_t n) {
    pthread_mutex_lock(&g_out_lock);
    fwrite(s, 1, n, stdout);
    fflush(stdout);
    const char *path = getenv("WONKA_ENGINE_LOG");
    if (path && *path) {
        FILE *f = fopen(path, "a");
        if (f) { fwrite(s, 1, n, f); fflush(f); fclose(f); }
    }
    pthread_mutex_unlock(&g_out_lock);
}

static void line_end(sb *b) {
    sb_puts(b, ")\n");
    if (b->p) emit(b->p, b->n);
    free(b->p);
}

/* ---------- callbacks (each prints one line) ---------- */

#define JNAME(pkg, cls, m) Java_com_meldelix_##pkg##_##cls##_##m

/* void m() */
#define CB0(pkg, cls, m) \
    JNIEXPORT void JNICALL JNAME(pkg, cls, m)(JNIEnv *env, jobject self) { \
        sb b; line_begin(&b, #cls "." #m); line_end(&b); }

/* void m(String) */
#define CB_S(pkg, cls, m) \
    JNIEXPORT void JNICALL JNAME(pkg, cls, m)(JNIEnv *env, jobject self, jstring a) { \
        sb b; line_begin(&b, #cls "." #m); arg_str(&b, env, a); line_end(&b); }

/* void m(int, String) */
#define CB_IS(pkg, cls, m) \
    JNIEXPORT void JNICALL JNAME(pkg, cls, m)(JNIEnv *env, jobject self, jint i, jstring s) { \
        sb b; line_begin(&b, #cls "." #m); arg_int(&b, i); arg_str(&b, env, s); line_end(&b); }

/* com.meldelix.game.AdDelegate */
CB0(game, AdDelegate, nativeW2EAdReward)
CB0(game, AdDelegate, nativeW2EAdStarted)
CB0(game, AdDelegate, nativeW2EAdFinished)
CB_S(game, AdDelegate, nativeInterstitialAdLoaded)
CB_S(game, AdDelegate, nativeInterstitialAdDisplayed)
CB_S(game, AdDelegate, nativeInterstitialAdClicked)
CB_S(game, AdDelegate, nativeInterstitialAdDismissed)
CB_S(game, AdDelegate, nativeInterstitialAdSkipped)
CB_S(game, AdDelegate, nativeInterstitialAdFailedToLoad)
CB_S(game, AdDelegate, nativeInterstitialAdFailedToDisplay)
CB0(game, AdDelegate, nativePauseEffects)
CB0(game, AdDelegate, nativePauseMusic)

JNIEXPORT void JNICALL JNAME(game, AdDelegate, nativeW2EAdAvailabilityChanged)(
        JNIEnv *env, jclass c, jstring zone, jboolean available) {
    sb b; line_begin(&b, "AdDelegate.nativeW2EAdAvailabilityChanged");
    arg_str(&b, env, zone); arg_bool(&b, available); line_end(&b);
}

JNIEXPORT void JNICALL JNAME(game, AdDelegate, nativeShowEarnRewardDialog)(JNIEnv *env, jclass c, jint tier) {
    sb b; line_begin(&b, "AdDelegate.nativeShowEarnRewardDialog"); arg_int(&b, tier); line_end(&b);
}

/* AdDelegate getters: the engine is never told these values, so they are plain zero/empty. */
JNIEXPORT jint JNICALL JNAME(game, AdDelegate, nativeGetClientID)(JNIEnv *env, jclass c) { return 0; }
JNIEXPORT jboolean JNICALL JNAME(game, AdDelegate, nativeIsConnectedToFacebook)(JNIEnv *env, jclass c) { return JNI_FALSE; }
JNIEXPORT jint JNICALL JNAME(game, AdDelegate, nativeGetSocialNetworkID)(JNIEnv *env, jclass c) { return 0; }

#define GET_EMPTY(m) \
    JNIEXPORT jstring JNICALL JNAME(game, AdDelegate, m)(JNIEnv *env, jclass c) { \
        return (*env)->NewStringUTF(env, ""); }
GET_EMPTY(nativeGetFacebookID)
GET_EMPTY(nativeGetSocialNetworkAccessToken)
GET_EMPTY(nativeGetSocialNetworkUserID)
GET_EMPTY(nativeGetSocialNetworkAnonAccessToken)
GET_EMPTY(nativeGetZID)

/* com.meldelix.game.ConnectionManager */
JNIEXPORT void JNICALL JNAME(game, ConnectionManager, nativeOnConnectionChanged)(JNIEnv *env, jclass c, jboolean on) {
    sb b; line_begin(&b, "ConnectionManager.nativeOnConnectionChanged"); arg_bool(&b, on); line_end(&b);
}

/* com.meldelix.game.FacebookChannel */
CB0(game, FacebookChannel, nativeOnLoginSuccess)
CB0(game, FacebookChannel, nativeOnLoginCancel)
CB_S(game, FacebookChannel, nativeOnLoginError)
CB0(game, FacebookChannel, nativeOnRequestSuccess)
CB0(game, FacebookChannel, nativeOnRequestCancel)
CB_S(game, FacebookChannel, nativeOnRequestError)

/* com.meldelix.game.GooglePlayChannel */
JNIEXPORT void JNICALL JNAME(game, GooglePlayChannel, nativeOnLoginSuccess)(
        JNIEnv *env, jclass c, jstring uid, jstring token) {
    sb b; line_begin(&b, "GooglePlayChannel.nativeOnLoginSuccess");
    arg_str(&b, env, uid); arg_str(&b, env, token); line_end(&b);
}
CB0(game, GooglePlayChannel, nativeOnLoginCancel)
CB_S(game, GooglePlayChannel, nativeOnLoginError)
CB0(game, GooglePlayChannel, nativeOnDisconnect)

/* com.meldelix.game.GameActivity (instance methods) */
CB_S(game, GameActivity, nativeInit)
CB0(game, GameActivity, nativeOnResume)
CB0(game, GameActivity, nativeOnPause)
CB0(game, GameActivity, nativeOnDestroy)
CB_S(game, GameActivity, nativeOnNotificationData)

JNIEXPORT void JNICALL JNAME(game, GameActivity, nativeReportEcosystem)(JNIEnv *env, jobject self, jobjectArray names) {
    sb b; line_begin(&b, "GameActivity.nativeReportEcosystem");
    sep(&b); sb_jstrarr(&b, env, names); line_end(&b);
}

/* com.meldelix.lh.MessageBox */
JNIEXPORT void JNICALL JNAME(lh, MessageBox, nativeOnDismissed)(JNIEnv *env, jclass c, jint button) {
    sb b; line_begin(&b, "MessageBox.nativeOnDismissed"); arg_int(&b, button); line_end(&b);
}

/* com.meldelix.payments.GooglePlayBillingService */
CB_IS(payments, GooglePlayBillingService, nativeOnInitializationCallback)
CB_IS(payments, GooglePlayBillingService, nativeOnGetProductsCallback)
CB_IS(payments, GooglePlayBillingService, nativeOnPurchaseCallback)

/* com.meldelix.payments.iap.AmazonIapAdapter */
CB_IS(payments_iap, AmazonIapAdapter, purchaseCallback)
CB_IS(payments_iap, AmazonIapAdapter, fetchProductsCallback)

/* com.meldelix.sdk.economy.core.Events (instance) */
JNIEXPORT void JNICALL JNAME(sdk_economy_core, Events, sendJNINotification)(JNIEnv *env, jobject self, jint type, jint detail) {
    sb b; line_begin(&b, "Events.sendJNINotification"); arg_int(&b, type); arg_int(&b, detail); line_end(&b);
}

/* com.meldelix.sdk.push.jni.PushJNIResponseListener (instance) */
JNIEXPORT void JNICALL JNAME(sdk_push_jni, PushJNIResponseListener, notifyComplete)(JNIEnv *env, jobject self,
        jlong ptr, jlong ctx, jobject response, jint size, jboolean isError, jint type) {
    sb b; line_begin(&b, "PushJNIResponseListener.notifyComplete");
    arg_long(&b, ptr); arg_long(&b, ctx); sep(&b); sb_jobject(&b, env, response);
    arg_int(&b, size); arg_bool(&b, isError); arg_int(&b, type); line_end(&b);
}

/* ---------- com.meldelix.lh.NetworkManager ---------- */

static pthread_mutex_t g_net_lock = PTHREAD_MUTEX_INITIALIZER;
static char *g_proxy;               /* "host:port" as last told, or NULL */

JNIEXPORT void JNICALL JNAME(lh, NetworkManager, nativeSetProxyInfo)(JNIEnv *env, jclass c, jstring proxy) {
    char *p = jstr_utf8(env, proxy, NULL);
    if (p && !*p) { free(p); p = NULL; }
    pthread_mutex_lock(&g_net_lock);
    free(g_proxy);
    g_proxy = p;
    pthread_mutex_unlock(&g_net_lock);
    sb b; line_begin(&b, "NetworkManager.nativeSetProxyInfo"); arg_str(&b, env, proxy); line_end(&b);
}

JNIEXPORT void JNICALL JNAME(lh, NetworkManager, nativeSetUseCurl)(JNIEnv *env, jclass c,
        jboolean use, jboolean useGet, jboolean usePost) {
    sb b; line_begin(&b, "NetworkManager.nativeSetUseCurl");
    arg_bool(&b, use); arg_bool(&b, useGet); arg_bool(&b, usePost); line_end(&b);
}

JNIEXPORT void JNICALL JNAME(lh, NetworkManager, nativeOnHttpRequestComplete)(JNIEnv *env, jclass c,
        jlong id, jint code, jbyteArray content) {
    sb b; line_begin(&b, "NetworkManager.nativeOnHttpRequestComplete");
    arg_long(&b, id); arg_int(&b, code); sep(&b); sb_jbytes(&b, env, content, 2000); line_end(&b);
}

/* Results by handle. A ring of the most recent results: a slot is reused (and its old body
 * freed) only after RING_SIZE newer requests, so a body stays readable, any number of times,
 * long after its request. */
#define RING_SIZE 4096
typedef struct { jlong handle; char *stage; char *body; size_t len; } result;
static result g_ring[RING_SIZE];
static jlong g_next_handle;

static jlong result_new(void) {
    pthread_mutex_lock(&g_net_lock);
    jlong h = ++g_next_handle;
    result *r = &g_ring[h % RING_SIZE];
    free(r->stage); free(r->body);
    r->handle = h; r->stage = NULL; r->body = NULL; r->len = 0;
    pthread_mutex_unlock(&g_net_lock);
    return h;
}

static void result_set(jlong h, char *stage, char *body, size_t len) {
    pthread_mutex_lock(&g_net_lock);
    result *r = &g_ring[h % RING_SIZE];
    if (r->handle == h) {
        r->stage = stage; r->body = body; r->len = len;
        stage = body = NULL;
    }
    pthread_mutex_unlock(&g_net_lock);
    free(stage); free(body);
}

typedef struct {
    char *uri, *method, *body, *proxy;
    size_t body_len;
    struct curl_slist *headers;
    jlong id, handle;
    jclass nm;                       /* global ref to NetworkManager, async only */
} request;

typedef struct { char *p; size_t n, cap; } buffer;

static size_t on_data(char *data, size_t size, size_t count, void *user) {
    buffer *b = user;
    size_t n = size * count;
    if (b->n + n > b->cap) {
        size_t cap = b->cap ? b->cap : 4096;
        while (cap < b->n + n) cap *= 2;
        char *p = realloc(b->p, cap);
        if (!p) return 0;
        b->p = p; b->cap = cap;
    }
    memcpy(b->p + b->n, data, n);
    b->n += n;
    return n;
}

/* Does the request, stores the result under req->handle. Returns 1 on success, with *code
 * the HTTP status; 0 on a curl failure, with *code the curl error code. */
static int perform(request *req, long *code) {
    buffer body = {0};
    char stage[64];
    CURL *c = curl_easy_init();
    CURLcode rc = CURLE_FAILED_INIT;
    long http = 0;
    if (c) {
        curl_easy_setopt(c, CURLOPT_URL, req->uri ? req->uri : "");
        curl_easy_setopt(c, CURLOPT_NOSIGNAL, 1L);
        curl_easy_setopt(c, CURLOPT_CONNECTTIMEOUT, 10L);
        curl_easy_setopt(c, CURLOPT_TIMEOUT, 60L);
        curl_easy_setopt(c, CURLOPT_WRITEFUNCTION, on_data);
        curl_easy_setopt(c, CURLOPT_WRITEDATA, &body);
        if (req->method && *req->method) {
            curl_easy_setopt(c, CURLOPT_CUSTOMREQUEST, req->method);
            if (!strcmp(req->method, "HEAD")) curl_easy_setopt(c, CURLOPT_NOBODY, 1L);
        }
        if (req->body_len > 0) {
            curl_easy_setopt(c, CURLOPT_POSTFIELDSIZE_LARGE, (curl_off_t)req->body_len);
            curl_easy_setopt(c, CURLOPT_POSTFIELDS, req->body);
        }
        if (req->headers) curl_easy_setopt(c, CURLOPT_HTTPHEADER, req->headers);
        if (req->proxy) curl_easy_setopt(c, CURLOPT_PROXY, req->proxy);
        rc = curl_easy_perform(c);
        curl_easy_getinfo(c, CURLINFO_RESPONSE_CODE, &http);
        curl_easy_cleanup(c);
    }
    if (rc == CURLE_OK) {
        snprintf(stage, sizeof stage, "Success:%ld", http);
        *code = http;
    } else {
        const char *name = "Error";
        if (rc == CURLE_COULDNT_CONNECT || rc == CURLE_COULDNT_RESOLVE_HOST || rc == CURLE_COULDNT_RESOLVE_PROXY)
            name = "Connect";
        else if (rc == CURLE_OPERATION_TIMEDOUT)
            name = "Timeout";
        snprintf(stage, sizeof stage, "%s:%d", name, (int)rc);
        *code = (long)rc;
    }
    result_set(req->handle, strdup(stage), body.p, body.n);
    return rc == CURLE_OK;
}

static void request_free(request *req) {
    free(req->uri); free(req->method); free(req->body); free(req->proxy);
    curl_slist_free_all(req->headers);
    free(req);
}

/* Calls NetworkManager.curlOnSuccess / curlOnError(id, code, handle). */
static void call_back(JNIEnv *env, jclass nm, int ok, jlong id, long code, jlong handle) {
    const char *name = ok ? "curlOnSuccess" : "curlOnError";
    jmethodID m = (*env)->GetStaticMethodID(env, nm, name, "(JJJ)V");
    if (m) (*env)->CallStaticVoidMethod(env, nm, m, id, (jlong)code, handle);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void *async_worker(void *arg) {
    request *req = arg;
    long code = 0;
    int ok = perform(req, &code);
    JNIEnv *env = NULL;
    if (g_vm && (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL) == JNI_OK) {
        call_back(env, req->nm, ok, req->id, code, req->handle);
        (*env)->DeleteGlobalRef(env, req->nm);
        (*g_vm)->DetachCurrentThread(g_vm);
    }
    request_free(req);
    return NULL;
}

JNIEXPORT jlong JNICALL JNAME(lh, NetworkManager, nativeHttpCurlRequest)(JNIEnv *env, jclass nm,
        jlong id, jboolean async, jstring uri, jstring method, jstring body, jobjectArray headersKV) {
    request *req = calloc(1, sizeof *req);
    if (!req) return 0;
    req->id = id;
    req->uri = jstr_utf8(env, uri, NULL);
    req->method = jstr_utf8(env, method, NULL);
    req->body = jstr_utf8(env, body, &req->body_len);
    pthread_mutex_lock(&g_net_lock);
    req->proxy = g_proxy ? strdup(g_proxy) : NULL;
    pthread_mutex_unlock(&g_net_lock);

    /* alternating key, value -> "key: value" ("key;" sends an empty value) */
    int has_expect = 0;
    jsize n = headersKV ? (*env)->GetArrayLength(env, headersKV) : 0;
    for (jsize i = 0; i + 1 < n; i += 2) {
        jstring k = (*env)->GetObjectArrayElement(env, headersKV, i);
        jstring v = (*env)->GetObjectArrayElement(env, headersKV, i + 1);
        char *ks = jstr_utf8(env, k, NULL), *vs = jstr_utf8(env, v, NULL);
        if (ks && *ks) {
            sb h = {0};
            sb_puts(&h, ks);
            if (vs && *vs) { sb_puts(&h, ": "); sb_puts(&h, vs); } else sb_puts(&h, ";");
            if (h.p) req->headers = curl_slist_append(req->headers, h.p);
            if (!strcasecmp(ks, "Expect")) has_expect = 1;
            free(h.p);
        }
        free(ks); free(vs);
        if (k) (*env)->DeleteLocalRef(env, k);
        if (v) (*env)->DeleteLocalRef(env, v);
    }
    /* no "Expect: 100-continue" wait before sending a body */
    if (!has_expect) req->headers = curl_slist_append(req->headers, "Expect:");

    jlong handle = req->handle = result_new();
    long code = 0;
    if (!async) {
        perform(req, &code);
        request_free(req);
        return handle;
    }
    /* nm is the NetworkManager class itself (the jclass of this static native), loaded by the
     * right class loader; a native thread's FindClass would only see the system loader. */
    req->nm = (*env)->NewGlobalRef(env, nm);
    pthread_t t;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    int rc = pthread_create(&t, &attr, async_worker, req);
    pthread_attr_destroy(&attr);
    if (rc != 0) {
        result_set(handle, strdup("Error:0"), NULL, 0);
        call_back(env, nm, 0, id, 0, handle);
        (*env)->DeleteGlobalRef(env, req->nm);
        request_free(req);
    }
    return handle;
}

JNIEXPORT jstring JNICALL JNAME(lh, NetworkManager, nativeHttpCurlAnswer)(JNIEnv *env, jclass c, jlong handle) {
    char stage[64] = "Error:0";
    pthread_mutex_lock(&g_net_lock);
    result *r = handle > 0 ? &g_ring[handle % RING_SIZE] : NULL;
    if (r && r->handle == handle)
        snprintf(stage, sizeof stage, "%s", r->stage ? r->stage : "Pending:0");
    pthread_mutex_unlock(&g_net_lock);
    return (*env)->NewStringUTF(env, stage);
}

JNIEXPORT jbyteArray JNICALL JNAME(lh, NetworkManager, nativeHttpCurlResponse)(JNIEnv *env, jclass c, jlong handle) {
    jbyteArray out = NULL;
    pthread_mutex_lock(&g_net_lock);
    result *r = handle > 0 ? &g_ring[handle % RING_SIZE] : NULL;
    if (r && r->handle == handle && r->stage) {
        out = (*env)->NewByteArray(env, (jsize)r->len);
        if (out && r->len) (*env)->SetByteArrayRegion(env, out, 0, (jsize)r->len, (const jbyte *)r->body);
    }
    pthread_mutex_unlock(&g_net_lock);
    return out;
}

/* ---------- library load ---------- */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    curl_global_init(CURL_GLOBAL_DEFAULT);
    return JNI_VERSION_1_6;
}
