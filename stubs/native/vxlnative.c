/*
 * STAND-IN for libvxlnative, the SDK's native renderer and streaming client (not available here).
 * It implements each native method of ConnectionMonitor and PlayerEngine over plain TCP:
 * - latency test: the time of a TCP connect to host:port (at least 1 ms, 0 for no result),
 *   reported through ConnectionMonitor.onLatencyTestComplete on the calling thread;
 * - player: connects to the VM host/port, sends the connection message as one line, reads one
 *   stream-info JSON line, then calls onStreamInfoReceived and onRenderReady; failures call
 *   onSessionFailed with PlayerEngine.ErrorCode's ordinal. Events and JSON go to the same socket,
 *   one line each. The GL calls draw nothing.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define CONNECT_TIMEOUT_MS 3000
#define MAX_TESTERS 1024
#define ERROR_WEBSOCKET_CONNECT 1
#define ERROR_RTP_CONNECT 3

typedef struct {
    char *message;
    int sock;
    pthread_mutex_t lock;
} player_t;

static pthread_mutex_t testers_lock = PTHREAD_MUTEX_INITIALIZER;
static int *testers[MAX_TESTERS];

/* Connects with a timeout; returns the socket or -1. */
static int tcp_connect(const char *host, int port) {
    struct addrinfo hints, *res, *ai;
    char service[16];
    int sock = -1;
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof(service), "%d", port);
    if (getaddrinfo(host, service, &hints, &res) != 0) {
        return -1;
    }
    for (ai = res; ai != NULL && sock < 0; ai = ai->ai_next) {
        int s = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (s < 0) {
            continue;
        }
        int flags = fcntl(s, F_GETFL, 0);
        fcntl(s, F_SETFL, flags | O_NONBLOCK);
        int rc = connect(s, ai->ai_addr, ai->ai_addrlen);
        if (rc < 0 && errno == EINPROGRESS) {
            struct pollfd pfd = { s, POLLOUT, 0 };
            int err = 0;
            socklen_t len = sizeof(err);
            rc = (poll(&pfd, 1, CONNECT_TIMEOUT_MS) == 1
                  && getsockopt(s, SOL_SOCKET, SO_ERROR, &err, &len) == 0 && err == 0) ? 0 : -1;
        }
        if (rc == 0) {
            fcntl(s, F_SETFL, flags);
            sock = s;
        } else {
            close(s);
        }
    }
    freeaddrinfo(res);
    return sock;
}

static long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return tv.tv_sec * 1000L + tv.tv_usec / 1000;
}

static int send_line(player_t *p, const char *line) {
    int ok = 0;
    pthread_mutex_lock(&p->lock);
    if (p->sock >= 0) {
        size_t len = strlen(line);
        ok = send(p->sock, line, len, MSG_NOSIGNAL) == (ssize_t) len
             && send(p->sock, "\n", 1, MSG_NOSIGNAL) == 1;
    }
    pthread_mutex_unlock(&p->lock);
    return ok;
}

static void call_failed(JNIEnv *env, jobject thiz, int code, const char *message) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID mid = (*env)->GetMethodID(env, cls, "onSessionFailed", "(ILjava/lang/String;)V");
    (*env)->CallVoidMethod(env, thiz, mid, code, (*env)->NewStringUTF(env, message));
}

/* ConnectionMonitor */

JNIEXPORT jint JNICALL Java_com_belriza_sdk_ConnectionMonitor_native_1cm_1latency_1test(
        JNIEnv *env, jobject thiz, jstring dc, jstring host, jint port) {
    const char *chost = (*env)->GetStringUTFChars(env, host, NULL);
    long start = now_ms();
    int sock = tcp_connect(chost, port);
    int latency = 0;
    if (sock >= 0) {
        latency = (int) (now_ms() - start);
        if (latency < 1) {
            latency = 1;
        }
        close(sock);
    }
    (*env)->ReleaseStringUTFChars(env, host, chost);

    int handle = -1;
    pthread_mutex_lock(&testers_lock);
    for (int i = 0; i < MAX_TESTERS; i++) {
        if (testers[i] == NULL) {
            testers[i] = malloc(sizeof(int));
            *testers[i] = latency;
            handle = i;
            break;
        }
    }
    pthread_mutex_unlock(&testers_lock);

    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID mid = (*env)->GetMethodID(env, cls, "onLatencyTestComplete", "(Ljava/lang/String;Ljava/lang/String;I)V");
    (*env)->CallVoidMethod(env, thiz, mid, dc, host, latency);
    return handle;
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_ConnectionMonitor_native_1cm_1latency_1destroy(
        JNIEnv *env, jobject thiz, jint handle) {
    pthread_mutex_lock(&testers_lock);
    if (handle >= 0 && handle < MAX_TESTERS) {
        free(testers[handle]);
        testers[handle] = NULL;
    }
    pthread_mutex_unlock(&testers_lock);
}

/* PlayerEngine */

static void set_message(JNIEnv *env, player_t *p, jstring message) {
    const char *cmsg = message == NULL ? "" : (*env)->GetStringUTFChars(env, message, NULL);
    pthread_mutex_lock(&p->lock);
    free(p->message);
    p->message = strdup(cmsg);
    pthread_mutex_unlock(&p->lock);
    if (message != NULL) {
        (*env)->ReleaseStringUTFChars(env, message, cmsg);
    }
}

JNIEXPORT jlong JNICALL Java_com_belriza_sdk_PlayerEngine_native_1player_1init(
        JNIEnv *env, jobject thiz, jstring message) {
    player_t *p = calloc(1, sizeof(player_t));
    p->sock = -1;
    pthread_mutex_init(&p->lock, NULL);
    set_message(env, p, message);
    return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1player_1set_1connection_1message(
        JNIEnv *env, jobject thiz, jlong ptr, jstring message) {
    set_message(env, (player_t *) (intptr_t) ptr, message);
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1player_1connect(
        JNIEnv *env, jobject thiz, jlong ptr, jstring host, jint port, jstring token) {
    player_t *p = (player_t *) (intptr_t) ptr;
    const char *chost = host == NULL ? NULL : (*env)->GetStringUTFChars(env, host, NULL);
    int sock = chost == NULL ? -1 : tcp_connect(chost, port);
    if (chost != NULL) {
        (*env)->ReleaseStringUTFChars(env, host, chost);
    }
    if (sock < 0) {
        call_failed(env, thiz, ERROR_WEBSOCKET_CONNECT, "Could not connect to the VM");
        return;
    }
    pthread_mutex_lock(&p->lock);
    p->sock = sock;
    char *message = strdup(p->message);
    pthread_mutex_unlock(&p->lock);
    int sent = send_line(p, message);
    free(message);

    /* one stream-info line */
    char line[4096];
    size_t len = 0;
    char c;
    while (sent && len < sizeof(line) - 1 && recv(sock, &c, 1, 0) == 1 && c != '\n') {
        line[len++] = c;
    }
    line[len] = '\0';
    if (!sent || len == 0) {
        call_failed(env, thiz, ERROR_RTP_CONNECT, "No stream info from the VM");
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, thiz);
    (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "onStreamInfoReceived", "(Ljava/lang/String;)V"),
                           (*env)->NewStringUTF(env, line));
    (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "onRenderReady", "()V"));
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1player_1disconnect(
        JNIEnv *env, jobject thiz, jlong ptr) {
    player_t *p = (player_t *) (intptr_t) ptr;
    pthread_mutex_lock(&p->lock);
    if (p->sock >= 0) {
        close(p->sock);
        p->sock = -1;
    }
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1player_1destroy(
        JNIEnv *env, jobject thiz, jlong ptr) {
    player_t *p = (player_t *) (intptr_t) ptr;
    Java_com_belriza_sdk_PlayerEngine_native_1player_1disconnect(env, thiz, ptr);
    free(p->message);
    pthread_mutex_destroy(&p->lock);
    free(p);
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1gl_1resize(
        JNIEnv *env, jobject thiz, jlong ptr, jint w, jint h, jint left, jint top, jint rotation) {
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1gl_1render(JNIEnv *env, jobject thiz, jlong ptr) {
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1gl_1set_1blur_1enabled(
        JNIEnv *env, jobject thiz, jlong ptr, jboolean enabled) {
}

static jint call_int(JNIEnv *env, jobject obj, const char *name) {
    return (*env)->CallIntMethod(env, obj, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, "()I"));
}

static jfloat call_float(JNIEnv *env, jobject obj, const char *name) {
    return (*env)->CallFloatMethod(env, obj, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, "()F"));
}

/* One line: {"type":0,"sequence":1,"ack":true,"touches":[{"index":0,"type":0,"x":0.5,"y":0.5}]} */
JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1send_1event(
        JNIEnv *env, jobject thiz, jlong ptr, jobject event, jboolean ack) {
    char line[8192];
    int n = snprintf(line, sizeof(line), "{\"type\":%d,\"sequence\":%d,\"ack\":%s,\"touches\":[",
                     call_int(env, event, "getType"), call_int(env, event, "getSequence"), ack ? "true" : "false");
    jclass eventClass = (*env)->GetObjectClass(env, event);
    jmethodID getTouchEvent = (*env)->GetMethodID(env, eventClass, "getTouchEvent", "()Lcom/belriza/api/model/CVMTouchEvent;");
    jobject touchEvent = (*env)->CallObjectMethod(env, event, getTouchEvent);
    if (touchEvent != NULL) {
        jmethodID getTouches = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, touchEvent), "getTouches",
                                                   "()[Lcom/belriza/api/model/CVMTouch;");
        jobjectArray touches = (jobjectArray) (*env)->CallObjectMethod(env, touchEvent, getTouches);
        jsize count = (*env)->GetArrayLength(env, touches);
        for (jsize i = 0; i < count && n < (int) sizeof(line) - 128; i++) {
            jobject touch = (*env)->GetObjectArrayElement(env, touches, i);
            n += snprintf(line + n, sizeof(line) - n, "%s{\"index\":%d,\"type\":%d,\"x\":%.4f,\"y\":%.4f}",
                          i == 0 ? "" : ",", call_int(env, touch, "getIndex"), call_int(env, touch, "getType"),
                          call_float(env, touch, "getX"), call_float(env, touch, "getY"));
            (*env)->DeleteLocalRef(env, touch);
        }
    }
    snprintf(line + n, sizeof(line) - n, "]}");
    send_line((player_t *) (intptr_t) ptr, line);
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1send_1json(
        JNIEnv *env, jobject thiz, jlong ptr, jstring json) {
    const char *cjson = (*env)->GetStringUTFChars(env, json, NULL);
    send_line((player_t *) (intptr_t) ptr, cjson);
    (*env)->ReleaseStringUTFChars(env, json, cjson);
}
