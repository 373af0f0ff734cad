/* main-lib: the app's native side over RTKLIB (libRTKLib). GnssForegroundService opens the NTRIP
 * server stream and encodes each epoch as RTCM 3 MSM7; MainActivity opens and closes the RINEX file
 * that each epoch is appended to, and closes the stream. */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <string.h>
#include "rtklib.h"

static stream_t stream;      /* NTRIP server stream to the caster */
static rtcm_t rtcm;          /* RTCM 3 encoder state */
static int rtcmReady;
static int bytesToCaster;    /* bytes written to the caster since init */
static FILE *rinexFile;
static rnxopt_t rinexOpt;

/* Per GnssStatus constellation: RTKLIB system, RINEX system index, MSM7 message, L1 and L5 band codes */
static const struct {
    int type, sys, rnx, msm;
    uint8_t code[2];
} SIGNALS[] = {
    {1, SYS_GPS, 0, 1077, {CODE_L1C, CODE_L5Q}},
    {3, SYS_GLO, 1, 1087, {CODE_L1C, CODE_NONE}},
    {6, SYS_GAL, 2, 1097, {CODE_L1C, CODE_L5Q}},
    {5, SYS_CMP, 5, 1127, {CODE_L2I, CODE_NONE}},
};
#define NSIGNALS (int) (sizeof(SIGNALS) / sizeof(SIGNALS[0]))

/* Called by RTKLIB */
int showmsg(const char *format, ...) { return 0; }
void settspan(gtime_t ts, gtime_t te) {}
void settime(gtime_t time) {}

JNIEXPORT void JNICALL
Java_jocs_fr_gnss_1tortcm_GnssForegroundService_init(JNIEnv *env, jobject thiz, jstring uri) {
    const char *path = (*env)->GetStringUTFChars(env, uri, NULL);
    strclose(&stream);
    strinit(&stream);
    stropen(&stream, STR_NTRIPSVR, STR_MODE_W, path);
    bytesToCaster = 0;
    (*env)->ReleaseStringUTFChars(env, uri, path);
}

JNIEXPORT void JNICALL
Java_jocs_fr_gnss_1tortcm_GnssForegroundService_initEncode(JNIEnv *env, jobject thiz) {
    if (rtcmReady) free_rtcm(&rtcm);
    rtcmReady = init_rtcm(&rtcm);
}

static double field(JNIEnv *env, jobject o, const char *name, const char *sig) {
    jclass observable = (*env)->GetObjectClass(env, o);
    jfieldID id = (*env)->GetFieldID(env, observable, name, sig);
    (*env)->DeleteLocalRef(env, observable);
    switch (sig[0]) {
        case 'I': return (*env)->GetIntField(env, o, id);
        case 'F': return (*env)->GetFloatField(env, o, id);
        case 'Z': return (*env)->GetBooleanField(env, o, id);
        default: return (*env)->GetDoubleField(env, o, id);
    }
}

JNIEXPORT jint JNICALL
Java_jocs_fr_gnss_1tortcm_GnssForegroundService_encodeAll(JNIEnv *env, jobject thiz,
        jobjectArray gpsL1, jobjectArray glonassL1, jobjectArray galileoL1, jobjectArray beidouL1,
        jobjectArray gpsL5, jobjectArray glonassL5, jobjectArray galileoL5, jobjectArray beidouL5,
        jdouble timeReceiver, jdouble currentTimeRx, jboolean encodeToFile) {
    jobjectArray lists[] = {gpsL1, glonassL1, galileoL1, beidouL1, gpsL5, glonassL5, galileoL5, beidouL5};
    obsd_t *data = rtcm.obs.data, *d;
    int i, j, k, s, n = 0, last = -1, epochBytes = 0, present[NSIGNALS] = {0};

    if (!rtcmReady || timeReceiver < 0) return 0;

    for (i = 0; i < 8; i++) {
        for (j = 0; j < (*env)->GetArrayLength(env, lists[i]); j++) {
            jobject o = (*env)->GetObjectArrayElement(env, lists[i], j);
            int type = (int) field(env, o, "constellation", "I"), prn = (int) field(env, o, "satelliteId", "I");
            int week = (int) field(env, o, "weekNumber", "I"), lli = (int) field(env, o, "LLI", "Z");
            double frequency = field(env, o, "carrierFrequency", "F"), pseudorange = field(env, o, "pseudorange", "D");
            double range = field(env, o, "accumulatedDeltaRangeMeters", "D");
            double rate = field(env, o, "pseudorangeRateMetersPerSecond", "D"), cn0 = field(env, o, "CnDbHz", "F");
            (*env)->DeleteLocalRef(env, o);
            for (s = 0; s < NSIGNALS && SIGNALS[s].type != type; s++);
            uint8_t code = s < NSIGNALS ? SIGNALS[s].code[i / 4] : CODE_NONE;
            int sat = s < NSIGNALS ? satno(SIGNALS[s].sys, prn) : 0;
            if (!sat || !code) continue;
            for (k = 0; k < n && data[k].sat != sat; k++);
            if (k == n) {
                if (n >= MAXOBS) continue;
                memset(&data[n], 0, sizeof(obsd_t));
                data[n].sat = sat;
                data[n++].time = gpst2time(week, timeReceiver);
            }
            if (SIGNALS[s].sys == SYS_GLO && frequency > 0 && prn <= MAXPRNGLO) {
                rtcm.nav.glo_fcn[prn - 1] = (int) floor((frequency - FREQ1_GLO) / DFRQ1_GLO + 0.5) + 8;
            }
            double wavelength = CLIGHT / (frequency > 0 ? frequency : code2freq(SIGNALS[s].sys, code, 0));
            int idx = code2idx(SIGNALS[s].sys, code);
            d = &data[k];
            d->code[idx] = code;
            d->P[idx] = pseudorange;
            d->L[idx] = range / wavelength;
            d->D[idx] = (float) (-rate / wavelength);
            d->SNR[idx] = (uint16_t) (cn0 / SNR_UNIT + 0.5);
            d->LLI[idx] = lli ? LLI_SLIP : 0;
            present[s] = 1;
            last = s > last ? s : last;
        }
    }
    if (n == 0) return 0;

    rtcm.time = data[0].time;
    rtcm.obs.n = n;
    for (s = 0; s <= last; s++) {
        if (!present[s] || !gen_rtcm3(&rtcm, SIGNALS[s].msm, 0, s < last)) continue;
        epochBytes += rtcm.nbyte;
        if (!encodeToFile) bytesToCaster += strwrite(&stream, rtcm.buff, rtcm.nbyte);
    }
    if (rinexFile) outrnxobsb(rinexFile, &rinexOpt, data, n, 0);

    jmethodID callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "isWritingBytesToCaster", "(I)V");
    (*env)->CallVoidMethod(env, thiz, callback, bytesToCaster);
    return epochBytes;
}

JNIEXPORT void JNICALL
Java_jocs_fr_gnss_1tortcm_MainActivity_closeStream(JNIEnv *env, jobject thiz) {
    strclose(&stream);
}

JNIEXPORT void JNICALL
Java_jocs_fr_gnss_1tortcm_MainActivity_initRinex(JNIEnv *env, jobject thiz, jstring filename) {
    static const char TYPES[] = "CLDS";
    static geph_t geph[MAXPRNGLO];   /* no GLONASS ephemeris: the header lists no slot */
    static nav_t nav;
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    int s, b, t;

    if (rinexFile) fclose(rinexFile);
    rinexFile = fopen(path, "w");
    (*env)->ReleaseStringUTFChars(env, filename, path);
    if (!rinexFile) return;

    memset(&rinexOpt, 0, sizeof(rinexOpt));
    memset(rinexOpt.mask, '1', sizeof(rinexOpt.mask));
    rinexOpt.rnxver = 304;
    rinexOpt.obstype = OBSTYPE_PR | OBSTYPE_CP | OBSTYPE_DOP | OBSTYPE_SNR;
    strcpy(rinexOpt.prog, "gnss_tortcm");
    for (s = 0; s < NSIGNALS; s++) {
        rinexOpt.navsys |= SIGNALS[s].sys;
        for (b = 0; b < 2 && SIGNALS[s].code[b]; b++) {
            for (t = 0; t < 4; t++) {
                sprintf(rinexOpt.tobs[SIGNALS[s].rnx][rinexOpt.nobs[SIGNALS[s].rnx]++], "%c%s",
                        TYPES[t], code2obs(SIGNALS[s].code[b]));
            }
        }
    }
    nav.geph = geph;
    outrnxobsh(rinexFile, &rinexOpt, &nav);
}

JNIEXPORT void JNICALL
Java_jocs_fr_gnss_1tortcm_MainActivity_closeFile(JNIEnv *env, jobject thiz) {
    if (rinexFile) fclose(rinexFile);
    rinexFile = NULL;
}
