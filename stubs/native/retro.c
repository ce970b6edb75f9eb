/*
 * Small replacement for the CGM SDK's native smoothing library "retro" (RetroGlucose and
 * SmoothGlucose in com.talmeria.retro), which no package serves.
 * init(window, step): each value is smoothed as the mean of the finite readings within window/2
 * points on either side. A new reading changes the smoothed values of the last window/2 points
 * before it, so append returns the smoothed values of the new readings together with the
 * refreshLength() values before them (window/2 rounded up to a whole number of steps).
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

static int g_window = 18, g_step = 5;

typedef struct {
    float *values;
    int length, capacity;
} smoother;

static int half(void) { return g_window / 2; }
static int refresh_length(void) { return g_step > 0 ? (half() + g_step - 1) / g_step * g_step : half(); }

static smoother *get(JNIEnv *env, jobject self) {
    jclass c = (*env)->GetObjectClass(env, self);
    return (smoother *)(intptr_t)(*env)->GetLongField(env, self, (*env)->GetFieldID(env, c, "ptr", "J"));
}

static void construct(JNIEnv *env, jobject self, jint size) {
    smoother *s = calloc(1, sizeof(smoother));
    s->capacity = size > 0 ? size : 288;
    s->values = calloc(s->capacity, sizeof(float));
    jclass c = (*env)->GetObjectClass(env, self);
    (*env)->SetLongField(env, self, (*env)->GetFieldID(env, c, "ptr", "J"), (jlong)(intptr_t)s);
}

static void destruct(JNIEnv *env, jobject self) {
    smoother *s = get(env, self);
    if (!s) return;
    free(s->values);
    free(s);
    jclass c = (*env)->GetObjectClass(env, self);
    (*env)->SetLongField(env, self, (*env)->GetFieldID(env, c, "ptr", "J"), 0);
}

static jfloatArray append(JNIEnv *env, jobject self, jfloatArray input, jfloat trend) {
    smoother *s = get(env, self);
    jsize n = (*env)->GetArrayLength(env, input);
    jfloat *in = (*env)->GetFloatArrayElements(env, input, NULL);
    if (s->length + n > s->capacity) {
        while (s->length + n > s->capacity) s->capacity *= 2;
        s->values = realloc(s->values, s->capacity * sizeof(float));
    }
    memcpy(s->values + s->length, in, n * sizeof(float));
    (*env)->ReleaseFloatArrayElements(env, input, in, JNI_ABORT);
    s->length += n;
    int from = s->length - n - refresh_length();
    if (from < 0) from = 0;
    int count = s->length - from, h = half();
    jfloat *out = malloc(count * sizeof(jfloat));
    for (int i = from; i < s->length; i++) {
        double sum = 0;
        int k = 0;
        for (int j = i - h; j <= i + h; j++) {
            if (j < 0 || j >= s->length || isnan(s->values[j])) continue;
            sum += s->values[j];
            k++;
        }
        out[i - from] = (k == 0 || isnan(s->values[i])) ? NAN : (jfloat)(sum / k);
    }
    jfloatArray result = (*env)->NewFloatArray(env, count);
    (*env)->SetFloatArrayRegion(env, result, 0, count, out);
    free(out);
    return result;
}

static void clear(JNIEnv *env, jobject self) { get(env, self)->length = 0; }
static jint length(JNIEnv *env, jobject self) { return get(env, self)->length; }

#define CLASS_FUNCTIONS(NAME)                                                                              \
    JNIEXPORT void JNICALL Java_com_talmeria_retro_##NAME##_constructor(JNIEnv *e, jobject o, jint s) { construct(e, o, s); } \
    JNIEXPORT void JNICALL Java_com_talmeria_retro_##NAME##_destructor(JNIEnv *e, jobject o) { destruct(e, o); }              \
    JNIEXPORT jfloatArray JNICALL Java_com_talmeria_retro_##NAME##_append(JNIEnv *e, jobject o, jfloatArray a, jfloat t) {     \
        return append(e, o, a, t);                                                                         \
    }                                                                                                      \
    JNIEXPORT void JNICALL Java_com_talmeria_retro_##NAME##_clear(JNIEnv *e, jobject o) { clear(e, o); }                      \
    JNIEXPORT jint JNICALL Java_com_talmeria_retro_##NAME##_getLength(JNIEnv *e, jobject o) { return length(e, o); }          \
    JNIEXPORT void JNICALL Java_com_talmeria_retro_##NAME##_init(JNIEnv *e, jclass c, jint w, jint s) { g_window = w; g_step = s; } \
    JNIEXPORT void JNICALL Java_com_talmeria_retro_##NAME##_finalized(JNIEnv *e, jclass c) {}                                 \
    JNIEXPORT jstring JNICALL Java_com_talmeria_retro_##NAME##_getVersion(JNIEnv *e, jclass c) {                              \
        return (*e)->NewStringUTF(e, "retro-1.0");                                                         \
    }                                                                                                      \
    JNIEXPORT jint JNICALL Java_com_talmeria_retro_##NAME##_loadingLength(JNIEnv *e, jclass c) { return g_window; }           \
    JNIEXPORT jint JNICALL Java_com_talmeria_retro_##NAME##_refreshLength(JNIEnv *e, jclass c) { return refresh_length(); }

CLASS_FUNCTIONS(RetroGlucose)
CLASS_FUNCTIONS(SmoothGlucose)
