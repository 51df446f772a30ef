/*
 * Stand-in for libNskAlgo, the headset vendor's native algorithm library (not available here).
 *
 * A plain JNI library in C99, written from its Java callers only (com.obrozo.AlgoSdk.NskAlgoSdk
 * and MindWaveService). It implements every native method NskAlgoSdk declares and reports its
 * results by calling NskAlgoSdk's static dispatchers on the calling thread. Every value it
 * reports is computed from the data fed to NskAlgoDataStream:
 *   - poor-signal readings become a signal-quality level (0 good .. 4 no contact);
 *   - the headset's attention and meditation readings (0..100) are forwarded as they are;
 *   - each block of 512 raw EEG samples (512 Hz, one second) is analysed with a Goertzel
 *     filter at every whole frequency 1..30 Hz, and the enabled algorithms map ratios of the
 *     band powers to their ranges (see process_block); a large short spike is an eye blink.
 * The licence string NskAlgoInit receives is ignored: nothing is checked or granted.
 *
 * Return codes: 0 success, -1 not initialised, -2 bad argument, -3 not allowed in this state.
 * Build: scripts/build-native.sh (run by the Maven build) -> target/native/libNskAlgo.so.
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

/* ---- Values shared with Java; they must equal the enums in src/main/java/com/obrozo/AlgoSdk/
 *      (scripts/build-native.sh compares them before compiling). ---- */

/* NskAlgoType (bits of the set given to NskAlgoInit) */
#define NSK_ALGO_TYPE_ATT   0x0001
#define NSK_ALGO_TYPE_MED   0x0002
#define NSK_ALGO_TYPE_BLINK 0x0004
#define NSK_ALGO_TYPE_BP    0x0008
#define NSK_ALGO_TYPE_ME    0x0010
#define NSK_ALGO_TYPE_ME2   0x0020
#define NSK_ALGO_TYPE_F     0x0040
#define NSK_ALGO_TYPE_F2    0x0080
#define NSK_ALGO_TYPE_CR    0x0100
#define NSK_ALGO_TYPE_AL    0x0200
#define NSK_ALGO_TYPE_CP    0x0400
#define NSK_ALGO_TYPE_AP    0x0800
#define NSK_ALGO_TYPE_ET    0x1000
#define NSK_ALGO_TYPE_YY    0x2000

/* NskAlgoDataType */
#define NSK_ALGO_DATA_TYPE_EEG 1
#define NSK_ALGO_DATA_TYPE_ATT 2
#define NSK_ALGO_DATA_TYPE_MED 3
#define NSK_ALGO_DATA_TYPE_PQ  4

/* NskAlgoState */
#define NSK_ALGO_STATE_RUNNING                 1
#define NSK_ALGO_STATE_COLLECTING_BASELINE_DATA 2
#define NSK_ALGO_STATE_STOP                    3
#define NSK_ALGO_STATE_PAUSE                   4

/* NskAlgoBCQType (raw codes the CP/AL/CR dispatchers map) */
#define NSK_ALGO_BCQ_TYPE_VALUE 1
#define NSK_ALGO_BCQ_TYPE_VALID 2
#define NSK_ALGO_BCQ_TYPE_BOTH  3

/* ---- This stand-in's own values ---- */

#define ALL_TYPES       0x3FFF
#define TYPE_BITS       14
#define BLOCK           512       /* samples per analysed block = one second at 512 Hz */
#define SAMPLE_RATE     512
#define MAX_HZ          30        /* highest analysed frequency (bin k is k Hz since N == fs) */

#define OK              0
#define ERR_NOT_INIT   (-1)
#define ERR_BAD_ARG    (-2)
#define ERR_BAD_STATE  (-3)

/* Reason codes passed with a state change (no Java counterpart; listeners may ignore them). */
#define REASON_BY_USER            1  /* Start, Pause or Stop was called */
#define REASON_BASELINE_COLLECTED 2  /* baseline done, algorithms running */

#define STATE_IDLE 0                 /* initialised, never started */

/* Blink: peak over max(BLINK_MIN_AMP, BLINK_SIGMAS * robust sigma), half-height width 4..205 samples (8..400 ms). */
#define BLINK_MIN_AMP   120.0
#define BLINK_SIGMAS    5.0
#define BLINK_MIN_WIDTH 4
#define BLINK_MAX_WIDTH 205
#define BLINK_FULL      2048.0       /* spike amplitude (raw counts) reported as strength 255 */

/* CR/AL/CP: a value is "stable" when it moved by at most this much since its previous output. */
#define STABLE_DELTA    0.25

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

#define SDK_CLASS "com/obrozo/AlgoSdk/NskAlgoSdk"

/* ---- State (statics; guarded by lock, which is never held while Java is called) ---- */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int initialized;             /* NskAlgoInit succeeded and no NskAlgoUninit since */
static int enabled;                 /* OR of the NskAlgoType values given to NskAlgoInit */
static int state;                   /* STATE_IDLE or an NSK_ALGO_STATE_* value */
static int interval[TYPE_BITS];     /* outputInterval (blocks) per type bit */
static int since_output[TYPE_BITS]; /* blocks since that type last reported */
static short block[BLOCK];          /* raw samples of the block being filled */
static int fill;                    /* samples in block */
static int last_pq = -1;            /* last poor-signal reading (-1: none yet) */
static int have_prev[3];            /* CR, AL, CP: previous output exists */
static float prev_val[3];           /* CR, AL, CP: previous output */

/* ---- Helpers ---- */

static int bit_index(int type)
{
    for (int i = 0; i < TYPE_BITS; i++)
        if (type == (1 << i))
            return i;
    return -1;
}

static int is_running(void)
{
    return state == NSK_ALGO_STATE_RUNNING || state == NSK_ALGO_STATE_COLLECTING_BASELINE_DATA;
}

static void reset_analysis(void)
{
    fill = 0;
    memset(since_output, 0, sizeof since_output);
    memset(have_prev, 0, sizeof have_prev);
    memset(prev_val, 0, sizeof prev_val);
}

/* Calls static void NskAlgoSdk.<name><sig>; returns 0 when Java threw (caller stops dispatching). */
static int dispatch(JNIEnv *env, jclass cls, const char *name, const char *sig, const jvalue *args)
{
    if ((*env)->ExceptionCheck(env))
        return 0;
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (mid == NULL)
        return 0;               /* NoSuchMethodError is pending and reaches the Java caller */
    (*env)->CallStaticVoidMethodA(env, cls, mid, args);
    return !(*env)->ExceptionCheck(env);
}

static jclass sdk_class(JNIEnv *env, jclass caller)
{
    /* The natives are static members of NskAlgoSdk, so the caller class is NskAlgoSdk itself;
     * looking it up by name would give the same class (FindClass uses its class loader). */
    return caller != NULL ? caller : (*env)->FindClass(env, SDK_CLASS);
}

static int report_state(JNIEnv *env, jclass cls, int reason, int new_state)
{
    jvalue a[2];
    a[0].i = reason;
    a[1].i = new_state;
    return dispatch(env, cls, "NskAlgoSdkStateChangeListener", "(II)V", a);
}

static float clampf(float v, float lo, float hi)
{
    return v < lo ? lo : (v > hi ? hi : v);
}

/* Normalised contrast of two band powers, in [-1, 1] (0 when both are 0). */
static float contrast(double x, double y)
{
    double s = x + y;
    return s > 1e-12 ? clampf((float)((x - y) / s), -1.0f, 1.0f) : 0.0f;
}

/* Share of x in total, in [0, 1] (0 when total is 0). */
static float share(double x, double total)
{
    return total > 1e-12 ? clampf((float)(x / total), 0.0f, 1.0f) : 0.0f;
}

/* Level lo..hi from a share in [0, 1]: equal-width steps. */
static int level_of(float s, int lo, int hi)
{
    int n = hi - lo + 1;
    int k = (int)floorf(s * (float)n);
    if (k > n - 1) k = n - 1;
    if (k < 0) k = 0;
    return lo + k;
}

static int cmp_double(const void *a, const void *b)
{
    double x = *(const double *)a, y = *(const double *)b;
    return (x > y) - (x < y);
}

/* ---- Analysis of one block ---- */

typedef struct {
    int mask;                       /* NskAlgoType bits that report for this block */
    float et, ap, yy;
    float me[4], me2[3], f[4];
    int f2_index; float f2_rrs;
    int bcq[3]; float val[3]; int stable[3];   /* CR, AL, CP */
    float bp[5];
    int blink;                      /* strength 1..255, 0 = no blink */
} results_t;

/* Goertzel power at k Hz, as squared amplitude of a sinusoid at that frequency. */
static double goertzel_power(const double *x, int k)
{
    double w = 2.0 * M_PI * (double)k / (double)BLOCK;
    double c = 2.0 * cos(w), s1 = 0.0, s2 = 0.0;
    for (int i = 0; i < BLOCK; i++) {
        double s0 = x[i] + c * s1 - s2;
        s2 = s1;
        s1 = s0;
    }
    double p = s1 * s1 + s2 * s2 - c * s1 * s2;      /* |X_k|^2 */
    return p * 4.0 / ((double)BLOCK * (double)BLOCK);
}

static double band(const double *pw, int lo, int hi)
{
    double s = 0.0;
    for (int k = lo; k <= hi; k++)
        s += pw[k];
    return s;
}

/* Eye-blink strength (1..255) of the largest short spike in the block, or 0. */
static int detect_blink(const double *x)
{
    double tmp[BLOCK];
    memcpy(tmp, x, sizeof tmp);
    qsort(tmp, BLOCK, sizeof tmp[0], cmp_double);
    double med = 0.5 * (tmp[BLOCK / 2 - 1] + tmp[BLOCK / 2]);
    for (int i = 0; i < BLOCK; i++)
        tmp[i] = fabs(x[i] - med);
    qsort(tmp, BLOCK, sizeof tmp[0], cmp_double);
    double sigma = 1.4826 * 0.5 * (tmp[BLOCK / 2 - 1] + tmp[BLOCK / 2]);

    int p = 0;
    for (int i = 1; i < BLOCK; i++)
        if (fabs(x[i] - med) > fabs(x[p] - med))
            p = i;
    double amp = fabs(x[p] - med);
    double thr = BLINK_SIGMAS * sigma;
    if (thr < BLINK_MIN_AMP) thr = BLINK_MIN_AMP;
    if (amp <= thr)
        return 0;

    /* width at half height, same sign as the peak */
    double sign = x[p] >= med ? 1.0 : -1.0;
    int l = p, r = p;
    while (l > 0 && sign * (x[l - 1] - med) > amp / 2) l--;
    while (r < BLOCK - 1 && sign * (x[r + 1] - med) > amp / 2) r++;
    int width = r - l + 1;
    if (width < BLINK_MIN_WIDTH || width > BLINK_MAX_WIDTH)
        return 0;

    int strength = (int)lround(amp * 255.0 / BLINK_FULL);
    return strength < 1 ? 1 : (strength > 255 ? 255 : strength);
}

/* Computes every enabled algorithm's output for the full block (lock held). */
static void process_block(results_t *r)
{
    double x[BLOCK], mean = 0.0, pw[MAX_HZ + 1];
    for (int i = 0; i < BLOCK; i++)
        mean += block[i];
    mean /= BLOCK;
    for (int i = 0; i < BLOCK; i++)
        x[i] = block[i] - mean;
    pw[0] = 0.0;
    for (int k = 1; k <= MAX_HZ; k++)
        pw[k] = goertzel_power(x, k);

    double D = band(pw, 1, 3), T = band(pw, 4, 7);
    double loA = band(pw, 8, 9), hiA = band(pw, 10, 12), A = loA + hiA;
    double loB = band(pw, 13, 17), hiB = band(pw, 18, 30), B = loB + hiB;
    double S = D + T + A + B;

    memset(r, 0, sizeof *r);
    /* which algorithms report now: enabled, and their outputInterval has elapsed */
    for (int i = 0; i < TYPE_BITS; i++) {
        int t = 1 << i;
        if (!(enabled & t) || t == NSK_ALGO_TYPE_ATT || t == NSK_ALGO_TYPE_MED)
            continue;
        if (++since_output[i] >= interval[i]) {
            since_output[i] = 0;
            r->mask |= t;
        }
    }

    /* ET: level 1..4 = quarter of the beta share beta/(theta+alpha+beta) it falls in */
    r->et = (float)level_of(share(B, T + A + B), 1, 4);
    /* AP: level 1..4 = quarter of the alpha share alpha/(alpha+beta) it falls in */
    r->ap = (float)level_of(share(A, A + B), 1, 4);
    /* YY: -1, 0 or 1 = (slow - fast)/(slow + fast) with slow = delta+theta, fast = alpha+beta, rounded */
    r->yy = roundf(contrast(D + T, A + B)) + 0.0f;   /* + 0.0f: no negative zero */
    /* ME (-100..100 each): frustration = 100*(hiBeta-alpha)/(hiBeta+alpha), workload = 100*(theta-alpha)/(..),
     * distraction = 100*((delta+theta)-loBeta)/(..), fatigue = 100*((theta+alpha)-beta)/(..) */
    r->me[0] = 100.0f * contrast(hiB, A);
    r->me[1] = 100.0f * contrast(T, A);
    r->me[2] = 100.0f * contrast(D + T, loB);
    r->me[3] = 100.0f * contrast(T + A, B);
    /* ME2 (0..100 each): engagement = 100*beta/(theta+alpha+beta), sel = 100*loBeta/(loBeta+theta), attention = 100*beta/(beta+theta) */
    r->me2[0] = 100.0f * share(B, T + A + B);
    r->me2[1] = 100.0f * share(loB, loB + T);
    r->me2[2] = 100.0f * share(B, B + T);
    /* F (-100..100 each): anger = 100*(hiBeta-hiAlpha)/(..), sadness = 100*(theta-loBeta)/(..),
     * fear = 100*(hiBeta-theta)/(..), happiness = 100*(alpha-(delta+theta))/(..) */
    r->f[0] = 100.0f * contrast(hiB, hiA);
    r->f[1] = 100.0f * contrast(T, loB);
    r->f[2] = 100.0f * contrast(hiB, T);
    r->f[3] = 100.0f * contrast(A, D + T);
    /* F2: rrs = alpha share of the 1-30 Hz power (0..1); index 0..5 = sixth of that share it falls in */
    r->f2_rrs = share(A, S);
    r->f2_index = level_of(r->f2_rrs, 0, 5);
    /* CR (-1..1) = (theta-beta)/(theta+beta); AL (-1..1) = (beta-(delta+theta))/(..); CP (-1..1) = (loBeta-hiAlpha)/(..).
     * BCQ code: 3 BOTH = good signal and stable, 2 VALID = good signal, 1 VALUE = poor signal;
     * stable = moved at most STABLE_DELTA since that algorithm's previous output. */
    r->val[0] = contrast(T, B);
    r->val[1] = contrast(B, D + T);
    r->val[2] = contrast(loB, hiA);
    static const int bcq_types[3] = { NSK_ALGO_TYPE_CR, NSK_ALGO_TYPE_AL, NSK_ALGO_TYPE_CP };
    int good = last_pq <= 0 && S > 1e-12;
    for (int j = 0; j < 3; j++) {
        if (!(r->mask & bcq_types[j]))
            continue;
        r->stable[j] = have_prev[j] && fabsf(r->val[j] - prev_val[j]) <= STABLE_DELTA;
        r->bcq[j] = !good ? NSK_ALGO_BCQ_TYPE_VALUE
                          : (r->stable[j] ? NSK_ALGO_BCQ_TYPE_BOTH : NSK_ALGO_BCQ_TYPE_VALID);
        have_prev[j] = 1;
        prev_val[j] = r->val[j];
    }
    /* BP (dB each): 10*log10(1 + band power) for delta 1-3, theta 4-7, lowAlpha 8-9, highAlpha 10-12, lowBeta 13-17 Hz */
    r->bp[0] = (float)(10.0 * log10(1.0 + D));
    r->bp[1] = (float)(10.0 * log10(1.0 + T));
    r->bp[2] = (float)(10.0 * log10(1.0 + loA));
    r->bp[3] = (float)(10.0 * log10(1.0 + hiA));
    r->bp[4] = (float)(10.0 * log10(1.0 + loB));
    /* Blink: strength 1..255 = spike amplitude * 255 / 2048 raw counts (see detect_blink) */
    if (r->mask & NSK_ALGO_TYPE_BLINK)
        r->blink = detect_blink(x);
}

/* Calls the dispatchers of the block's results (lock not held); 0 when Java threw. */
static int dispatch_results(JNIEnv *env, jclass cls, const results_t *r)
{
    jvalue a[5];
    if (r->mask & NSK_ALGO_TYPE_ET) {
        a[0].f = r->et;
        if (!dispatch(env, cls, "NskAlgoETAlgoIndexListener", "(F)V", a)) return 0;
    }
    if (r->mask & NSK_ALGO_TYPE_YY) {
        a[0].f = r->yy;
        if (!dispatch(env, cls, "NskAlgoYYAlgoIndexListener", "(F)V", a)) return 0;
    }
    if (r->mask & NSK_ALGO_TYPE_AP) {
        a[0].f = r->ap;
        if (!dispatch(env, cls, "NskAlgoAPAlgoIndexListener", "(F)V", a)) return 0;
    }
    if (r->mask & NSK_ALGO_TYPE_ME) {
        for (int i = 0; i < 4; i++) a[i].f = r->me[i];
        if (!dispatch(env, cls, "NskAlgoMEAlgoIndexListener", "(FFFF)V", a)) return 0;
    }
    if (r->mask & NSK_ALGO_TYPE_ME2) {
        for (int i = 0; i < 3; i++) a[i].f = r->me2[i];
        if (!dispatch(env, cls, "NskAlgoME2AlgoIndexListener", "(FFF)V", a)) return 0;
    }
    if (r->mask & NSK_ALGO_TYPE_F) {
        for (int i = 0; i < 4; i++) a[i].f = r->f[i];
        if (!dispatch(env, cls, "NskAlgoFAlgoIndexListener", "(FFFF)V", a)) return 0;
    }
    if (r->mask & NSK_ALGO_TYPE_F2) {
        a[0].i = r->f2_index;
        a[1].f = r->f2_rrs;
        if (!dispatch(env, cls, "NskAlgoF2AlgoIndexListener", "(IF)V", a)) return 0;
    }
    static const int types[3] = { NSK_ALGO_TYPE_CR, NSK_ALGO_TYPE_AL, NSK_ALGO_TYPE_CP };
    static const char *names[3] = { "NskAlgoCRAlgoIndexListener", "NskAlgoALAlgoIndexListener",
                                    "NskAlgoCPAlgoIndexListener" };
    for (int j = 0; j < 3; j++) {
        if (!(r->mask & types[j]))
            continue;
        a[0].i = r->bcq[j];
        a[1].f = r->val[j];
        a[2].z = r->stable[j] ? JNI_TRUE : JNI_FALSE;
        if (!dispatch(env, cls, names[j], "(IFZ)V", a)) return 0;
    }
    if (r->mask & NSK_ALGO_TYPE_BP) {
        for (int i = 0; i < 5; i++) a[i].f = r->bp[i];
        if (!dispatch(env, cls, "NskAlgoBPAlgoIndexListener", "(FFFFF)V", a)) return 0;
    }
    if ((r->mask & NSK_ALGO_TYPE_BLINK) && r->blink > 0) {
        a[0].i = r->blink;
        if (!dispatch(env, cls, "NskAlgoEyeBlinkDetectionListener", "(I)V", a)) return 0;
    }
    return 1;
}

/* ---- Natives of com.obrozo.AlgoSdk.NskAlgoSdk ---- */

JNIEXPORT jint JNICALL
Java_com_obrozo_AlgoSdk_NskAlgoSdk_NskAlgoInit(JNIEnv *env, jclass cls, jint type, jstring dir, jstring licence)
{
    (void)env; (void)cls; (void)dir; (void)licence;   /* no files written; licence ignored */
    if (type == 0 || (type & ~ALL_TYPES) != 0)
        return ERR_BAD_ARG;
    pthread_mutex_lock(&lock);
    /* (Re)initialising replaces any earlier session silently. */
    initialized = 1;
    enabled = type;
    state = STATE_IDLE;
    last_pq = -1;
    for (int i = 0; i < TYPE_BITS; i++)
        interval[i] = 1;
    reset_analysis();
    pthread_mutex_unlock(&lock);
    return OK;
}

JNIEXPORT jint JNICALL
Java_com_obrozo_AlgoSdk_NskAlgoSdk_NskAlgoUninit(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&lock);
    int was = initialized;
    initialized = 0;
    enabled = 0;
    state = STATE_IDLE;
    reset_analysis();
    pthread_mutex_unlock(&lock);
    return was ? OK : ERR_NOT_INIT;
}

JNIEXPORT jint JNICALL
Java_com_obrozo_AlgoSdk_NskAlgoSdk_NskAlgoSetConfig(JNIEnv *env, jclass cls, jint type, jobject config)
{
    (void)cls;
    if (config == NULL || type == 0 || (type & ~ALL_TYPES) != 0)
        return ERR_BAD_ARG;
    jclass ccls = (*env)->GetObjectClass(env, config);
    jfieldID fid = (*env)->GetFieldID(env, ccls, "outputInterval", "I");
    if (fid == NULL) {
        (*env)->ExceptionClear(env);
        return ERR_BAD_ARG;
    }
    jint seconds = (*env)->GetIntField(env, config, fid);
    if (seconds < 1)
        return ERR_BAD_ARG;
    pthread_mutex_lock(&lock);
    if (!initialized) {
        pthread_mutex_unlock(&lock);
        return ERR_NOT_INIT;
    }
    for (int i = 0; i < TYPE_BITS; i++)     /* one block is one second */
        if (type & (1 << i))
            interval[i] = seconds;
    pthread_mutex_unlock(&lock);
    return OK;
}

JNIEXPORT jint JNICALL
Java_com_obrozo_AlgoSdk_NskAlgoSdk_NskAlgoStart(JNIEnv *env, jclass cls, jboolean flag)
{
    (void)flag;   /* accepted, not used */
    pthread_mutex_lock(&lock);
    if (!initialized) {
        pthread_mutex_unlock(&lock);
        return ERR_NOT_INIT;
    }
    if (is_running()) {
        pthread_mutex_unlock(&lock);
        return ERR_BAD_STATE;
    }
    int resume = state == NSK_ALGO_STATE_PAUSE;
    fill = 0;
    if (!resume)
        reset_analysis();
    /* No baseline is needed here: collecting it ends at once, then the algorithms run. */
    state = NSK_ALGO_STATE_RUNNING;
    pthread_mutex_unlock(&lock);

    jclass sdk = sdk_class(env, cls);
    if (sdk == NULL)
        return OK;
    if (resume) {
        report_state(env, sdk, REASON_BY_USER, NSK_ALGO_STATE_RUNNING);
    } else if (report_state(env, sdk, REASON_BY_USER, NSK_ALGO_STATE_COLLECTING_BASELINE_DATA)) {
        report_state(env, sdk, REASON_BASELINE_COLLECTED, NSK_ALGO_STATE_RUNNING);
    }
    return OK;
}

static jint change_state(JNIEnv *env, jclass cls, int to)
{
    pthread_mutex_lock(&lock);
    if (!initialized) {
        pthread_mutex_unlock(&lock);
        return ERR_NOT_INIT;
    }
    int allowed = to == NSK_ALGO_STATE_PAUSE ? is_running()
                                             : (is_running() || state == NSK_ALGO_STATE_PAUSE);
    if (!allowed) {
        pthread_mutex_unlock(&lock);
        return ERR_BAD_STATE;
    }
    state = to;
    fill = 0;     /* a partly filled block is dropped */
    pthread_mutex_unlock(&lock);

    /* Nothing is touched after the report: a listener may call Start again from it. */
    jclass sdk = sdk_class(env, cls);
    if (sdk != NULL)
        report_state(env, sdk, REASON_BY_USER, to);
    return OK;
}

JNIEXPORT jint JNICALL
Java_com_obrozo_AlgoSdk_NskAlgoSdk_NskAlgoPause(JNIEnv *env, jclass cls)
{
    return change_state(env, cls, NSK_ALGO_STATE_PAUSE);
}

JNIEXPORT jint JNICALL
Java_com_obrozo_AlgoSdk_NskAlgoSdk_NskAlgoStop(JNIEnv *env, jclass cls)
{
    return change_state(env, cls, NSK_ALGO_STATE_STOP);
}

JNIEXPORT jint JNICALL
Java_com_obrozo_AlgoSdk_NskAlgoSdk_NskAlgoDataStream(JNIEnv *env, jclass cls, jint type, jshortArray buffer, jint size)
{
    if (buffer == NULL || size <= 0 || size > (*env)->GetArrayLength(env, buffer))
        return ERR_BAD_ARG;
    if (type != NSK_ALGO_DATA_TYPE_EEG && type != NSK_ALGO_DATA_TYPE_ATT
            && type != NSK_ALGO_DATA_TYPE_MED && type != NSK_ALGO_DATA_TYPE_PQ)
        return ERR_BAD_ARG;
    jclass sdk = sdk_class(env, cls);
    if (sdk == NULL)
        return ERR_BAD_STATE;

    if (type != NSK_ALGO_DATA_TYPE_EEG) {
        jshort v;
        (*env)->GetShortArrayRegion(env, buffer, size - 1, 1, &v);   /* latest reading */
        pthread_mutex_lock(&lock);
        int init = initialized, run = is_running(), en = enabled;
        if (init && type == NSK_ALGO_DATA_TYPE_PQ)
            last_pq = v;
        pthread_mutex_unlock(&lock);
        if (!init)
            return ERR_NOT_INIT;
        jvalue a[1];
        if (type == NSK_ALGO_DATA_TYPE_PQ) {
            /* signal quality level: 0 for reading 0 (good), else 1 + (reading-1)/50 capped at 4 (200 = no contact) */
            int pq = v < 0 ? 0 : v;
            int level = pq == 0 ? 0 : 1 + (pq - 1) / 50;
            a[0].i = level > 4 ? 4 : level;
            dispatch(env, sdk, "NskAlgoSignalQualityListener", "(I)V", a);
            return OK;
        }
        int t = type == NSK_ALGO_DATA_TYPE_ATT ? NSK_ALGO_TYPE_ATT : NSK_ALGO_TYPE_MED;
        if (!run)
            return ERR_BAD_STATE;
        if (!(en & t))
            return OK;
        /* attention / meditation: the headset's 0..100 reading, forwarded (clamped to 0..100) */
        a[0].i = v < 0 ? 0 : (v > 100 ? 100 : v);
        dispatch(env, sdk, t == NSK_ALGO_TYPE_ATT ? "NskAlgoAttAlgoIndexListener" : "NskAlgoMedAlgoIndexListener",
                 "(I)V", a);
        return OK;
    }

    jshort *samples = (jshort *)malloc((size_t)size * sizeof(jshort));
    if (samples == NULL)
        return ERR_BAD_STATE;
    (*env)->GetShortArrayRegion(env, buffer, 0, size, samples);
    int pos = 0, rc = OK;
    while (pos < size) {
        results_t r;
        int complete = 0;
        pthread_mutex_lock(&lock);
        if (!initialized || !is_running()) {
            rc = initialized ? ERR_BAD_STATE : ERR_NOT_INIT;
            pthread_mutex_unlock(&lock);
            break;
        }
        while (pos < size && fill < BLOCK)
            block[fill++] = samples[pos++];
        if (fill == BLOCK) {
            process_block(&r);
            fill = 0;
            complete = 1;
        }
        pthread_mutex_unlock(&lock);
        if (complete && !dispatch_results(env, sdk, &r))
            break;       /* a listener threw: its exception reaches the Java caller */
    }
    free(samples);
    return rc;
}

JNIEXPORT jstring JNICALL
Java_com_obrozo_AlgoSdk_NskAlgoSdk_NskAlgoSdkVersion(JNIEnv *env, jclass cls)
{
    (void)cls;
    return (*env)->NewStringUTF(env, "NskAlgo stand-in 1.0 (C, JNI)");
}

JNIEXPORT jstring JNICALL
Java_com_obrozo_AlgoSdk_NskAlgoSdk_NskAlgoAlgoVersion(JNIEnv *env, jclass cls, jint type)
{
    (void)cls;
    static const char *names[TYPE_BITS] = {
        "ATT", "MED", "BLINK", "BP", "ME", "ME2", "F", "F2", "CR", "AL", "CP", "AP", "ET", "YY"
    };
    char buf[64];
    int i = bit_index(type);
    if (i < 0)
        return (*env)->NewStringUTF(env, "unknown type (stand-in)");
    strcpy(buf, names[i]);
    strcat(buf, " stand-in 1.0");
    return (*env)->NewStringUTF(env, buf);
}
