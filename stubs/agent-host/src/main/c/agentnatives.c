/*
 * Stand-in for the natives of the agent's JVMTI host (008_agent), which can't be had. JNI_OnLoad binds every
 * native method of 008 with RegisterNatives; a class FindClass can't load or a method RegisterNatives refuses is
 * skipped. Each call appends one line to the file named by the system property agent.natives.record:
 * "<SimpleClassName>.<method>" then each argument, TAB-separated (strings escaped, a Throwable as its class name
 * and message, arrays as [a,b,c], other objects by toString()). Values are computed here: jniHash is the agent's
 * Murmur3 (x64, 128-bit, first half) with the agent's seed, C.p the same hash of the class bytes in hex, and
 * frame ids, class/method handles, hook indexes and tiny keys are counters; contexts stop at the caller's limit;
 * KH.gsuk0 is the service key the host set in TKM.sUK (-1 for none). As the host, it also hands each reported
 * exception's hit a tiny key (TKM.utl), each thread that ends to AgentHost.drainLogEvents and
 * NativeAllocator.resetThread (JVMTI ThreadEnd), and in light mode each thread its int stack (JVMTI ThreadStart).
 * AH.iH answers an event "key@@@url": a counted key and its tiny link.
 */
#include <jni.h>
#include <jvmti.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define P "com/welbezo/bugtale/agent/"
#define STR "Ljava/lang/String;"
#define OBJ "Ljava/lang/Object;"
#define SEED 21122112
#define MAX_HANDLES 4096

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *record;
static jclass stringClass, throwableClass, objectArrayClass, intArrayClass, byteArrayClass;
static jmethodID toStringId, getNameId, getMessageId, getBytesId;
static jstring utf8;
static long counter;
static int contexts[MAX_HANDLES];

static void putObject(JNIEnv *env, FILE *out, jobject o);

static void putString(JNIEnv *env, FILE *out, jstring s)
{
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, s, getBytesId, utf8);
    jsize n = (*env)->GetArrayLength(env, bytes);
    jbyte *c = (*env)->GetByteArrayElements(env, bytes, NULL);
    for (jsize i = 0; i < n; i++) {
        if (c[i] == '\n') fputs("\\n", out);
        else if (c[i] == '\t') fputs("\\t", out);
        else if (c[i] == '\\') fputs("\\\\", out);
        else fputc(c[i], out);
    }
    (*env)->ReleaseByteArrayElements(env, bytes, c, JNI_ABORT);
    (*env)->DeleteLocalRef(env, bytes);
}

/* Calls a no-argument String method and writes its result ("null" if it is null or throws). */
static void putCall(JNIEnv *env, FILE *out, jobject o, jmethodID m)
{
    jstring s = (jstring) (*env)->CallObjectMethod(env, o, m);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    putObject(env, out, s);
}

static void putObject(JNIEnv *env, FILE *out, jobject o)
{
    if (o == NULL) {
        fputs("null", out);
    } else if ((*env)->IsInstanceOf(env, o, stringClass)) {
        putString(env, out, (jstring) o);
    } else if ((*env)->IsInstanceOf(env, o, throwableClass)) {
        putCall(env, out, (*env)->GetObjectClass(env, o), getNameId);
        fputc('\t', out);
        putCall(env, out, o, getMessageId);
    } else if ((*env)->IsInstanceOf(env, o, objectArrayClass) || (*env)->IsInstanceOf(env, o, intArrayClass)
               || (*env)->IsInstanceOf(env, o, byteArrayClass)) {
        jsize n = (*env)->GetArrayLength(env, (jarray) o);
        fputc('[', out);
        for (jsize i = 0; i < n; i++) {
            if (i > 0) fputc(',', out);
            if ((*env)->IsInstanceOf(env, o, intArrayClass)) {
                jint v;
                (*env)->GetIntArrayRegion(env, (jintArray) o, i, 1, &v);
                fprintf(out, "%d", (int) v);
            } else if ((*env)->IsInstanceOf(env, o, byteArrayClass)) {
                jbyte v;
                (*env)->GetByteArrayRegion(env, (jbyteArray) o, i, 1, &v);
                fprintf(out, "%d", (int) v);
            } else {
                jobject e = (*env)->GetObjectArrayElement(env, (jobjectArray) o, i);
                putObject(env, out, e);
                (*env)->DeleteLocalRef(env, e);
            }
        }
        fputc(']', out);
    } else {
        putCall(env, out, o, toStringId);
    }
}

/* One record line: the name, then one field per type letter (o object, z boolean, i int, j long). */
static void rec(JNIEnv *env, const char *name, const char *types, ...)
{
    char *line;
    size_t size;
    FILE *out;
    va_list ap;
    if (record == NULL) return;
    out = open_memstream(&line, &size);
    fputs(name, out);
    va_start(ap, types);
    for (const char *t = types; *t; t++) {
        fputc('\t', out);
        if (*t == 'o') putObject(env, out, va_arg(ap, jobject));
        else if (*t == 'z') fputs(va_arg(ap, int) ? "true" : "false", out);
        else if (*t == 'i') fprintf(out, "%d", va_arg(ap, int));
        else fprintf(out, "%lld", (long long) va_arg(ap, jlong));
    }
    va_end(ap);
    fputc('\n', out);
    fclose(out);
    pthread_mutex_lock(&lock);
    fwrite(line, 1, size, record);
    fflush(record);
    pthread_mutex_unlock(&lock);
    free(line);
}

static long next(void)
{
    long n;
    pthread_mutex_lock(&lock);
    n = ++counter;
    pthread_mutex_unlock(&lock);
    return n;
}

static uint64_t rotl(uint64_t x, int r) { return (x << r) | (x >> (64 - r)); }

static uint64_t fmix(uint64_t k)
{
    k ^= k >> 33; k *= 0xff51afd7ed558ccdULL; k ^= k >> 33; k *= 0xc4ceb9fe1a85ec53ULL; k ^= k >> 33;
    return k;
}

/* Murmur3 x64 128 of the bytes, the first 64-bit half (as Murmur3_128Hasher). */
static uint64_t murmur(const unsigned char *b, size_t len)
{
    const uint64_t c1 = 0x87c37b91114253d5ULL, c2 = 0x4cf5ad432745937fULL;
    uint64_t h1 = SEED, h2 = SEED, k1, k2;
    size_t i = 0;
    for (; i + 16 <= len; i += 16) {
        memcpy(&k1, b + i, 8);
        memcpy(&k2, b + i + 8, 8);
        h1 ^= rotl(k1 * c1, 31) * c2; h1 = rotl(h1, 27) + h2; h1 = h1 * 5 + 0x52dce729;
        h2 ^= rotl(k2 * c2, 33) * c1; h2 = rotl(h2, 31) + h1; h2 = h2 * 5 + 0x38495ab5;
    }
    k1 = k2 = 0;
    for (size_t j = len - i; j > 0; j--) {
        if (j > 8) k2 ^= (uint64_t) b[i + j - 1] << (8 * (j - 9));
        else k1 ^= (uint64_t) b[i + j - 1] << (8 * (j - 1));
    }
    if (len > i) {
        h1 ^= rotl(k1 * c1, 31) * c2;
        h2 ^= rotl(k2 * c2, 33) * c1;
    }
    h1 ^= (uint64_t) (int64_t) (int32_t) len; h2 ^= (uint64_t) (int64_t) (int32_t) len;
    h1 += h2; h2 += h1;
    h1 = fmix(h1); h2 = fmix(h2);
    return h1 + h2;
}

static jlong JNICALL jniHash(JNIEnv *env, jclass c, jstring value)
{
    jlong hash = 0;
    rec(env, "UniversalHasher.jniHash", "o", value);
    if (value != NULL) {
        /* As String.getBytes("US-ASCII"): each char above 127 (a surrogate pair once) becomes '?'. */
        jsize n = (*env)->GetStringLength(env, value), m = 0;
        const jchar *s = (*env)->GetStringChars(env, value, NULL);
        unsigned char *b = malloc(n + 1);
        for (jsize i = 0; i < n; i++) {
            b[m++] = s[i] < 128 ? (unsigned char) s[i] : '?';
            if (s[i] >= 0xd800 && s[i] < 0xdc00 && i + 1 < n && s[i + 1] >= 0xdc00 && s[i + 1] < 0xe000) i++;
        }
        hash = (jlong) murmur(b, m);
        (*env)->ReleaseStringChars(env, value, s);
        free(b);
    }
    return hash;
}

static jstring JNICALL classHash(JNIEnv *env, jclass c, jstring className, jbyteArray bytes)
{
    char hex[17];
    jsize n = bytes == NULL ? 0 : (*env)->GetArrayLength(env, bytes);
    jbyte *b = bytes == NULL ? NULL : (*env)->GetByteArrayElements(env, bytes, NULL);
    rec(env, "C.p", "oo", className, bytes);
    snprintf(hex, sizeof hex, "%016llx", (unsigned long long) murmur((const unsigned char *) b, n));
    if (b != NULL) (*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
    return (*env)->NewStringUTF(env, hex);
}

/* As the host told of an exception: a tiny key of its count for the exception's hit (TKM.utl), at the agent's time. */
static void JNICALL throwable2(JNIEnv *env, jclass c, jobject t, jboolean z)
{
    rec(env, "EH.t", "oz", t, z);
    jclass keys = (*env)->FindClass(env, P "runtime/tvm/TKM"), ticker = (*env)->FindClass(env, P "a/logging/TimeTicker");
    jint hit = t == NULL ? -1 : (*env)->GetIntField(env, t, (*env)->GetFieldID(env, throwableClass, "hi$", "I"));
    if (hit >= 0) {
        (*env)->CallStaticBooleanMethod(env, keys, (*env)->GetStaticMethodID(env, keys, "utl", "(IJJZ)Z"), hit, (jlong) next(),
            (*env)->GetStaticLongField(env, ticker, (*env)->GetStaticFieldID(env, ticker, "elapsedTime", "J")), JNI_TRUE);
    }
}
static void JNICALL unwind(JNIEnv *env, jclass c, jobject t, jboolean z) { rec(env, "CH.c", "oz", t, z); }
static void JNICALL jniLog(JNIEnv *env, jclass c, jint level, jstring m, jboolean flush)
{
    rec(env, "AgentLogger.jniLog", "ioz", level, m, flush);
}
static void JNICALL jniDiagLog(JNIEnv *env, jclass c, jstring m) { rec(env, "AgentLogger.jniDiagLog", "o", m); }
static jboolean JNICALL panccA(JNIEnv *env, jclass c, jstring a, jstring b, jstring v, jint e)
{
    rec(env, "PANCC.a", "oooi", a, b, v, e);
    return JNI_TRUE;
}
static jlong JNICALL frameId(JNIEnv *env, jclass c, jint id, jstring sig)
{
    rec(env, "Frame.gFI", "io", id, sig);
    return next();
}
static void JNICALL localsTable(JNIEnv *env, jclass c, jint id, jintArray ops, jobjectArray sigs, jint size, jint every)
{
    rec(env, "Frame.rLT", "iooii", id, ops, sigs, size, every);
}
static void JNICALL hasInvoke(JNIEnv *env, jclass c, jint id, jstring sig) { rec(env, "Frame.sCHIC", "io", id, sig); }
static void JNICALL deepStack(JNIEnv *env, jclass c, jint origin, jlong hash) { rec(env, "Frame.fFL2", "ij", origin, hash); }
static jint JNICALL aodiIndex(JNIEnv *env, jclass c, jint kind, jstring name, jint index)
{
    rec(env, "AODI.gII", "ioi", kind, name, index);
    return (jint) next();
}
static jstring JNICALL elapsedKey(JNIEnv *env, jclass c, jlong id, jlong seq)
{
    rec(env, "CRH.h", "jj", id, seq);
    return NULL;
}
static jstring JNICALL format(JNIEnv *env, jclass c, jobject m, jint flags, jobject fmt)
{
    rec(env, "XH.h", "oio", m, flags, fmt);
    if (m == NULL) return NULL;
    jstring s = (jstring) (*env)->CallObjectMethod(env, m, toStringId);
    return s;
}
static void JNICALL putField(JNIEnv *env, jclass c, jstring k, jobject v, jstring src, jstring sep)
{
    rec(env, "XH.cpf", "oooo", k, v, src, sep);
}
static void JNICALL deployment(JNIEnv *env, jclass c, jstring m) { rec(env, "RO.udn", "o", m); }
static jstring JNICALL slowCall(JNIEnv *env, jclass c, jlong d, jlong t, jlong id)
{
    rec(env, "PRLXH.h", "jjj", d, t, id);
    return NULL;
}
static jlong JNICALL classHandle(JNIEnv *env, jclass c, jstring cn, jstring loader, jboolean samples)
{
    rec(env, "MH.cc", "ooz", cn, loader, samples);
    return next();
}
static jint JNICALL methodHandle(JNIEnv *env, jclass c, jlong id, jstring cn, jstring mn, jstring md, jstring ms,
                                 jstring key, jobjectArray args, jint a, jint b, jint d, jint e, jlong rate)
{
    rec(env, "MH.cm", "jooooooiiiij", id, cn, mn, md, ms, key, args, a, b, d, e, rate);
    return (jint) next();
}
/* The next context index of the class handle, or -1 once it has max of them. */
static jint JNICALL context(JNIEnv *env, jclass c, jlong handle, jstring name, jint max)
{
    jint index = -1;
    rec(env, "MH.cctx", "joi", handle, name, max);
    pthread_mutex_lock(&lock);
    if (handle >= 0 && handle < MAX_HANDLES && contexts[handle] < max) index = contexts[handle]++;
    pthread_mutex_unlock(&lock);
    return index;
}
static jstring JNICALL event(JNIEnv *env, jclass c, jstring cn, jstring mn, jstring md, jstring key, jboolean full,
                             jobjectArray args)
{
    char answer[512];
    jlong id = (jlong) next();
    jclass keys = (*env)->FindClass(env, P "runtime/tvm/TKM");
    rec(env, "AH.iH", "oooozo", cn, mn, md, key, full, args);
    /* The link TKM builds of the key with the host's prefix and service key; with none, the key alone. */
    jstring url = (jstring) (*env)->CallStaticObjectMethod(env, keys,
        (*env)->GetStaticMethodID(env, keys, "buildHashTinyKeyUrl", "(J)" STR), id);
    const char *u = url == NULL ? NULL : (*env)->GetStringUTFChars(env, url, NULL);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    snprintf(answer, sizeof answer, u == NULL ? "%lld" : "%lld@@@%s", (long long) id, u);
    if (u != NULL) (*env)->ReleaseStringUTFChars(env, url, u);
    return (*env)->NewStringUTF(env, answer);
}
static void JNICALL header(JNIEnv *env, jclass c, jstring h) { rec(env, "KH.h", "o", h); }
static jint JNICALL serviceKey(JNIEnv *env, jclass c)
{
    jclass keys = (*env)->FindClass(env, P "runtime/tvm/TKM");
    jint key = (*env)->GetStaticIntField(env, keys, (*env)->GetStaticFieldID(env, keys, "sUK", "I"));
    rec(env, "KH.gsuk0", "");
    return key != 0 ? key : -1;
}
static void JNICALL sendError(JNIEnv *env, jclass c, jint status, jstring m) { rec(env, "RH.h", "io", status, m); }

static const struct { const char *cls; JNINativeMethod m; } natives[] = {
    {P "codec/tvm/EH", {"t", "(Ljava/lang/Throwable;Z)V", throwable2}},
    {P "codec/tvm/CH", {"c", "(Ljava/lang/Throwable;Z)V", unwind}},
    {P "codec/p/PANCC", {"a", "(" STR STR STR "I)Z", panccA}},
    {P "log/TakipiAgentLogger", {"jniLog", "(I" STR "Z)V", jniLog}},
    {P "log/TakipiAgentLogger", {"jniDiagLog", "(" STR ")V", jniDiagLog}},
    {P "UniversalHasher", {"jniHash", "(" STR ")J", jniHash}},
    {P "runtime/hooks/v2/Frame", {"gFI", "(I" STR ")J", frameId}},
    {P "runtime/hooks/v2/Frame", {"rLT", "(I[I[" STR "II)V", localsTable}},
    {P "runtime/hooks/v2/Frame", {"sCHIC", "(I" STR ")V", hasInvoke}},
    {P "runtime/hooks/v2/Frame", {"fFL2", "(IJ)V", deepStack}},
    {P "a/logging/AODI", {"gII", "(I" STR "I)I", aodiIndex}},
    {P "a/h/CRH", {"h", "(JJ)" STR, elapsedKey}},
    {P "a/h/XH", {"h", "(" OBJ "I" OBJ ")" STR, format}},
    {P "a/h/XH", {"cpf", "(" STR OBJ STR STR ")V", putField}},
    {P "a/h/RO", {"udn", "(" STR ")V", deployment}},
    {P "a/h/PRLXH", {"h", "(JJJ)" STR, slowCall}},
    {P "a/h/MH", {"cc", "(" STR STR "Z)J", classHandle}},
    {P "a/h/MH", {"cm", "(J" STR STR STR STR STR "[" OBJ "IIIIJ)I", methodHandle}},
    {P "a/h/MH", {"cctx", "(J" STR "I)I", context}},
    {P "a/h/AH", {"iH", "(" STR STR STR STR "Z[" OBJ ")" STR, event}},
    {P "a/h/KH", {"h", "(" STR ")V", header}},
    {P "a/h/KH", {"gsuk0", "()I", serviceKey}},
    {P "a/c/C", {"p", "(" STR "[B)" STR, classHash}},
    {P "hooks/RH", {"h", "(I" STR ")V", sendError}},
};

static jclass global(JNIEnv *env, const char *name)
{
    return (jclass) (*env)->NewGlobalRef(env, (*env)->FindClass(env, name));
}

static jclass allocatorClass, hostClass, ttClass;
static jmethodID resetThreadId, drainId;
static jvmtiEnv *jvmti;
static jfieldID configId, lightId, stackSizeId, stackId;

/*
 * As the host does in light mode when a thread starts (JVMTI ThreadStart, on the starting thread) and for each thread
 * running once TT is configured (AgentHost.prepareThreads): the thread's int stack Thread.iS$ of the config's iSS
 * ints (1024 for 0, as LTF's allocating pushes take), which LTF's other pushes need.
 */
static void prepareThread(JNIEnv *env, jthread thread)
{
    jobject config = configId == NULL ? NULL : (*env)->GetStaticObjectField(env, ttClass, configId);
    if (config == NULL || !(*env)->GetBooleanField(env, config, lightId) || (*env)->GetObjectField(env, thread, stackId) != NULL) return;
    jint size = (*env)->GetIntField(env, config, stackSizeId);
    (*env)->SetObjectField(env, thread, stackId, (*env)->NewIntArray(env, size != 0 ? size : 1024));
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}
static void JNICALL threadStart(jvmtiEnv *jvmti, JNIEnv *env, jthread thread) { prepareThread(env, thread); }
static void JNICALL prepareThreads(JNIEnv *env, jclass c)
{
    jint n;
    jthread *threads;
    ttClass = global(env, P "a/logging/TT");
    lightId = (*env)->GetFieldID(env, global(env, P "instrumentation/tvm/TC"), "lM", "Z");
    stackSizeId = (*env)->GetFieldID(env, global(env, P "instrumentation/tvm/TC"), "iSS", "I");
    stackId = (*env)->GetFieldID(env, global(env, "java/lang/Thread"), "iS$", "[I");
    configId = (*env)->GetStaticFieldID(env, ttClass, "config", "L" P "instrumentation/tvm/TC;");
    if (jvmti == NULL || (*jvmti)->GetAllThreads(jvmti, &n, &threads) != JVMTI_ERROR_NONE) return;
    for (jint i = 0; i < n; i++) prepareThread(env, threads[i]);
    (*jvmti)->Deallocate(jvmti, (unsigned char *) threads);
}

/*
 * As the host does when a thread ends (JVMTI ThreadEnd, on the ending thread): AgentHost.drainLogEvents reads its
 * buffered log events back (job 8), NativeAllocator.resetThread clears its frames.
 */
static void JNICALL threadEnd(jvmtiEnv *jvmti, JNIEnv *env, jthread thread)
{
    if (drainId != NULL) (*env)->CallStaticVoidMethod(env, hostClass, drainId);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->CallStaticVoidMethod(env, allocatorClass, resetThreadId, thread);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK) return JNI_ERR;
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jstring key = (*env)->NewStringUTF(env, "agent.natives.record");
    jstring file = (jstring) (*env)->CallStaticObjectMethod(env, system,
        (*env)->GetStaticMethodID(env, system, "getProperty", "(" STR ")" STR), key);
    if (file != NULL) {
        const char *path = (*env)->GetStringUTFChars(env, file, NULL);
        record = fopen(path, "a");
        (*env)->ReleaseStringUTFChars(env, file, path);
    }
    stringClass = global(env, "java/lang/String");
    throwableClass = global(env, "java/lang/Throwable");
    objectArrayClass = global(env, "[Ljava/lang/Object;");
    intArrayClass = global(env, "[I");
    byteArrayClass = global(env, "[B");
    toStringId = (*env)->GetMethodID(env, global(env, "java/lang/Object"), "toString", "()" STR);
    getNameId = (*env)->GetMethodID(env, global(env, "java/lang/Class"), "getName", "()" STR);
    getMessageId = (*env)->GetMethodID(env, throwableClass, "getMessage", "()" STR);
    getBytesId = (*env)->GetMethodID(env, stringClass, "getBytes", "(" STR ")[B");
    utf8 = (jstring) (*env)->NewGlobalRef(env, (*env)->NewStringUTF(env, "UTF-8"));
    for (size_t i = 0; i < sizeof natives / sizeof natives[0]; i++) {
        jclass c = (*env)->FindClass(env, natives[i].cls);
        if (c == NULL || (*env)->RegisterNatives(env, c, &natives[i].m, 1) != 0) (*env)->ExceptionClear(env);
    }
    jvmtiEventCallbacks callbacks = {.ThreadStart = threadStart, .ThreadEnd = threadEnd};
    allocatorClass = global(env, P "memory/NativeAllocator");
    hostClass = global(env, "agenthost/AgentHost");
    if (hostClass != NULL) drainId = (*env)->GetStaticMethodID(env, hostClass, "drainLogEvents", "()V");
    if (hostClass != NULL) (*env)->RegisterNatives(env, hostClass, &(JNINativeMethod) {"prepareThreads", "()V", prepareThreads}, 1);
    (*env)->ExceptionClear(env);
    if (allocatorClass != NULL) resetThreadId = (*env)->GetStaticMethodID(env, allocatorClass, "resetThread", "(Ljava/lang/Thread;)V");
    (*env)->ExceptionClear(env);
    if (resetThreadId != NULL && (*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_1_2) == JNI_OK) {
        (*jvmti)->SetEventCallbacks(jvmti, &callbacks, sizeof callbacks);
        (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_THREAD_END, NULL);
        (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_THREAD_START, NULL);
    }
    return JNI_VERSION_1_8;
}
