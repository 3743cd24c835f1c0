/*
 * aecm_vad_ns: the JNI side of AecmUtile, NsUtile and VadUtile (package ai.hij.speechhd.utiles).
 * WebRTC's mobile echo canceller (AECM), noise suppression (NS) and voice activity detection
 * (VAD), from Debian's libwebrtc-audio-processing; one instance of each at a time.
 */
#include <jni.h>
#include <pthread.h>
#include <stddef.h>
#include <stdint.h>
#include <string.h>

/* The package exports these C functions but installs no header for them. */
void *WebRtcAecm_Create(void);
int32_t WebRtcAecm_Init(void *inst, int32_t sampFreq);
int32_t WebRtcAecm_BufferFarend(void *inst, const int16_t *farend, size_t n);
int32_t WebRtcAecm_Process(void *inst, const int16_t *nearNoisy, const int16_t *nearClean,
                           int16_t *out, size_t n, int16_t msInSndCardBuf);
void WebRtcAecm_Free(void *inst);
void *WebRtcNs_Create(void);
int WebRtcNs_Init(void *inst, uint32_t fs);
int WebRtcNs_set_policy(void *inst, int mode);
void WebRtcNs_Analyze(void *inst, const float *frame);
void WebRtcNs_Process(void *inst, const float *const *bands, size_t numBands, float *const *outBands);
void WebRtcNs_Free(void *inst);
void WebRtcSpl_AnalysisQMF(const int16_t *in, size_t len, int16_t *low, int16_t *high,
                           int32_t *state1, int32_t *state2);
void WebRtcSpl_SynthesisQMF(const int16_t *low, const int16_t *high, size_t bandLen, int16_t *out,
                            int32_t *state1, int32_t *state2);
void *WebRtcVad_Create(void);
int WebRtcVad_Init(void *inst);
int WebRtcVad_set_mode(void *inst, int mode);
int WebRtcVad_Process(void *inst, int fs, const int16_t *frame, size_t n);
void WebRtcVad_Free(void *inst);

#define AECM_RATE 16000
#define BAND 160 /* NS works on 10 ms bands of at most 160 samples */

#define FN(cls, name) JNICALL Java_ai_hij_speechhd_utiles_##cls##_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static void *aecm, *ns, *vad;
static int nsRate;
static int32_t analysisState[2][6], synthesisState[2][6];

static int16_t clamp(float v) {
    return v > 32767.f ? 32767 : v < -32768.f ? -32768 : (int16_t) v;
}

JNIEXPORT void FN(AecmUtile, native_1getAECMInstance)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (aecm != NULL) WebRtcAecm_Free(aecm);
    aecm = WebRtcAecm_Create();
    if (aecm != NULL && WebRtcAecm_Init(aecm, AECM_RATE) != 0) {
        WebRtcAecm_Free(aecm);
        aecm = NULL;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(AecmUtile, native_1setFarend)(JNIEnv *env, jclass cls, jshortArray farend, jint len) {
    jshort *data = (*env)->GetShortArrayElements(env, farend, NULL);
    pthread_mutex_lock(&lock);
    if (aecm != NULL) WebRtcAecm_BufferFarend(aecm, data, (size_t) len);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseShortArrayElements(env, farend, data, JNI_ABORT);
}

JNIEXPORT jshortArray FN(AecmUtile, native_1doAecm)(JNIEnv *env, jclass cls, jshortArray in, jint len,
                                                    jshortArray out, jint delayMs) {
    jshort *near = (*env)->GetShortArrayElements(env, in, NULL);
    jshort *clean = (*env)->GetShortArrayElements(env, out, NULL);
    pthread_mutex_lock(&lock);
    if (aecm != NULL) WebRtcAecm_Process(aecm, near, NULL, clean, (size_t) len, (int16_t) delayMs);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseShortArrayElements(env, out, clean, 0);
    (*env)->ReleaseShortArrayElements(env, in, near, JNI_ABORT);
    return out;
}

JNIEXPORT void FN(AecmUtile, native_1destroyAECMInstance)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (aecm != NULL) WebRtcAecm_Free(aecm);
    aecm = NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(NsUtile, native_1getNSInstance)(JNIEnv *env, jclass cls, jint sampleRate, jint mode) {
    pthread_mutex_lock(&lock);
    if (ns != NULL) WebRtcNs_Free(ns);
    ns = WebRtcNs_Create();
    if (ns != NULL && (WebRtcNs_Init(ns, (uint32_t) sampleRate) != 0 || WebRtcNs_set_policy(ns, mode) != 0)) {
        WebRtcNs_Free(ns);
        ns = NULL;
    }
    nsRate = sampleRate;
    memset(analysisState, 0, sizeof analysisState);
    memset(synthesisState, 0, sizeof synthesisState);
    pthread_mutex_unlock(&lock);
}

/* A 32 kHz frame is split into two 16 kHz bands (QMF) and joined again after suppression. */
JNIEXPORT jshortArray FN(NsUtile, native_1doNs)(JNIEnv *env, jclass cls, jshortArray in, jint len,
                                                jshortArray out) {
    int16_t frame[2 * BAND], low[BAND], high[BAND] = {0};
    float bands[2][BAND], cleanBands[2][BAND];
    const float *inBands[2] = {bands[0], bands[1]};
    float *outBands[2] = {cleanBands[0], cleanBands[1]};
    jshortArray result = NULL;
    pthread_mutex_lock(&lock);
    size_t numBands = nsRate == 32000 ? 2 : 1, n = (size_t) len / numBands;
    if (ns != NULL && len == nsRate / 100 && n <= BAND) {
        (*env)->GetShortArrayRegion(env, in, 0, len, frame);
        if (numBands == 2) {
            WebRtcSpl_AnalysisQMF(frame, (size_t) len, low, high, analysisState[0], analysisState[1]);
        } else {
            memcpy(low, frame, n * sizeof(int16_t));
        }
        for (size_t i = 0; i < n; i++) {
            bands[0][i] = low[i];
            bands[1][i] = high[i];
        }
        WebRtcNs_Analyze(ns, bands[0]);
        WebRtcNs_Process(ns, inBands, numBands, outBands);
        for (size_t i = 0; i < n; i++) {
            low[i] = clamp(cleanBands[0][i]);
            high[i] = clamp(cleanBands[1][i]);
        }
        if (numBands == 2) {
            WebRtcSpl_SynthesisQMF(low, high, n, frame, synthesisState[0], synthesisState[1]);
        } else {
            memcpy(frame, low, n * sizeof(int16_t));
        }
        (*env)->SetShortArrayRegion(env, out, 0, len, frame);
        result = out;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void FN(NsUtile, native_1destroyNSInstance)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (ns != NULL) WebRtcNs_Free(ns);
    ns = NULL;
    pthread_mutex_unlock(&lock);
}

/* A mode that VAD refuses leaves no instance, and every frame then answers -1. */
JNIEXPORT void FN(VadUtile, native_1getVADInstance)(JNIEnv *env, jclass cls, jint mode) {
    pthread_mutex_lock(&lock);
    if (vad != NULL) WebRtcVad_Free(vad);
    vad = WebRtcVad_Create();
    if (vad != NULL && (WebRtcVad_Init(vad) != 0 || WebRtcVad_set_mode(vad, mode) != 0)) {
        WebRtcVad_Free(vad);
        vad = NULL;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint FN(VadUtile, native_1doVad)(JNIEnv *env, jclass cls, jint sampleRate, jshortArray frame,
                                           jint len) {
    int result = -1;
    jshort *data = (*env)->GetShortArrayElements(env, frame, NULL);
    pthread_mutex_lock(&lock);
    if (vad != NULL) result = WebRtcVad_Process(vad, sampleRate, data, (size_t) len);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseShortArrayElements(env, frame, data, JNI_ABORT);
    return result;
}

JNIEXPORT void FN(VadUtile, native_1destroyVADInstance)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (vad != NULL) WebRtcVad_Free(vad);
    vad = NULL;
    pthread_mutex_unlock(&lock);
}
