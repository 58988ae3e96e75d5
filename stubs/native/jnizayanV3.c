/*
 * Stand-in for the native library jnizayanV3 (RtpPlayer's native methods), which can't be had:
 * RTP framing (RFC 3550, 12-byte header) and G.711 A-law (payload 8) and mu-law (payload 0).
 */
#include <jni.h>
#include <stdlib.h>
#include <time.h>

#define MAX_SESSIONS 64
#define HEADER 12
#define DTMF_PAYLOAD 101

static unsigned int ssrcs[MAX_SESSIONS];
static int used[MAX_SESSIONS];

static unsigned char linear_to_alaw(int pcm) {
    int mask = pcm >= 0 ? 0xD5 : 0x55, seg = 0;
    if (pcm < 0) pcm = -pcm - 1;
    if (pcm > 32767) pcm = 32767;
    while (seg < 7 && pcm >= (0x100 << seg)) seg++;
    int mant = seg < 1 ? (pcm >> 4) & 0x0F : (pcm >> (seg + 3)) & 0x0F;
    return (unsigned char) (((seg << 4) | mant) ^ mask);
}

static int alaw_to_linear(unsigned char a) {
    a ^= 0x55;
    int seg = (a >> 4) & 0x07, t = (a & 0x0F) << 4;
    t = seg == 0 ? t + 8 : (t + 0x108) << (seg - 1);
    return (a & 0x80) ? t : -t;
}

static unsigned char linear_to_ulaw(int pcm) {
    int mask = 0xFF, seg = 0;
    if (pcm < 0) { pcm = -pcm; mask = 0x7F; }
    if (pcm > 32635) pcm = 32635;
    pcm += 0x84;
    while (seg < 7 && pcm >= (0x100 << seg)) seg++;
    return (unsigned char) (((seg << 4) | ((pcm >> (seg + 3)) & 0x0F)) ^ mask);
}

static int ulaw_to_linear(unsigned char u) {
    u = ~u;
    int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
    return (u & 0x80) ? 0x84 - t : t - 0x84;
}

static void put(unsigned char *p, unsigned int v, int n) {
    for (int i = n - 1; i >= 0; i--, v >>= 8) p[i] = (unsigned char) v;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_prepare(JNIEnv *env, jclass cls, jobject intent, jshortArray keys) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_open(JNIEnv *env, jclass cls, jshort activeCodec,
        jshort channel, jbyte audioCodec, jbyte encryptFlag, jint rseed, jint ssrcCode, jstring remoteHost) {
    static int seeded = 0;
    if (!seeded) { srand((unsigned) time(NULL) ^ (unsigned) rseed); seeded = 1; }
    for (int h = 1; h < MAX_SESSIONS; h++) {
        if (!used[h]) {
            used[h] = 1;
            ssrcs[h] = ssrcCode ? (unsigned) ssrcCode : ((unsigned) rand() << 16) ^ (unsigned) rand();
            return h;
        }
    }
    return -1;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_encode(JNIEnv *env, jclass cls, jint handle, jshortArray in,
        jint offset, jbyteArray out, jint codec, jint frameSize, jint sequence) {
    if (handle <= 0 || handle >= MAX_SESSIONS || frameSize + HEADER > (*env)->GetArrayLength(env, out)) return -1;
    jshort *pcm = (*env)->GetShortArrayElements(env, in, NULL);
    jbyte *buf = (*env)->GetByteArrayElements(env, out, NULL);
    unsigned char *p = (unsigned char *) buf;
    p[0] = 0x80;
    p[1] = (unsigned char) (codec & 0x7F);
    put(p + 2, (unsigned) sequence, 2);
    put(p + 4, (unsigned) sequence * (unsigned) frameSize, 4);
    put(p + 8, ssrcs[handle], 4);
    for (int i = 0; i < frameSize; i++) {
        int s = pcm[offset + i];
        p[HEADER + i] = codec == 0 ? linear_to_ulaw(s) : linear_to_alaw(s);
    }
    (*env)->ReleaseShortArrayElements(env, in, pcm, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, buf, 0);
    return HEADER + frameSize;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_decode(JNIEnv *env, jclass cls, jint handle, jbyteArray in,
        jshortArray out, jint codecInfo) {
    int length = codecInfo & 0xFFFF;
    int count = length - HEADER, outLength = (*env)->GetArrayLength(env, out);
    if (count <= 0 || length > (*env)->GetArrayLength(env, in)) return 0;
    jbyte *buf = (*env)->GetByteArrayElements(env, in, NULL);
    unsigned char *p = (unsigned char *) buf;
    int payload = p[1] & 0x7F;
    if (payload == DTMF_PAYLOAD) {
        (*env)->ReleaseByteArrayElements(env, in, buf, JNI_ABORT);
        return 0;
    }
    if (count > outLength) count = outLength;
    jshort *pcm = (*env)->GetShortArrayElements(env, out, NULL);
    for (int i = 0; i < count; i++) {
        unsigned char c = p[HEADER + i];
        pcm[i] = (jshort) (payload == 0 ? ulaw_to_linear(c) : alaw_to_linear(c));
    }
    (*env)->ReleaseShortArrayElements(env, out, pcm, 0);
    (*env)->ReleaseByteArrayElements(env, in, buf, JNI_ABORT);
    return count;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_close(JNIEnv *env, jclass cls, jint handle) {
    if (handle > 0 && handle < MAX_SESSIONS) used[handle] = 0;
    return 0;
}
