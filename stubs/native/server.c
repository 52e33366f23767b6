/*
 * Stand-in for the SDK's in-phone positioning engine (libserver.so, es.zaltaren.sdk.v1.provider.inphone.NativeCore),
 * which is a device part and not served. It answers each location message with the position the message carries:
 * the response (responses.proto) is the message's timestamp (field 1) and pose (field 3), whose bytes it copies,
 * as ZaltarenMessage and Response number those two fields alike. A message without a pose (the start message, or
 * a cycle without a position yet) gets no answer, and nothing is answered before a model is loaded or after stop.
 * The answer comes on the calling thread through NativeCore.receiveProtobufPose.
 */
#include <jni.h>
#include <stdatomic.h>
#include <stdint.h>
#include <stdlib.h>

static atomic_int loaded;

/* Reads a varint at *pos (not past end); returns 0 when it is cut short. */
static int read_varint(const uint8_t *buf, size_t end, size_t *pos, uint64_t *value) {
    uint64_t v = 0;
    for (int shift = 0; shift < 64 && *pos < end; shift += 7) {
        uint8_t b = buf[(*pos)++];
        v |= (uint64_t) (b & 0x7f) << shift;
        if (!(b & 0x80)) {
            *value = v;
            return 1;
        }
    }
    return 0;
}

JNIEXPORT void JNICALL Java_es_zaltaren_sdk_v1_provider_inphone_NativeCore_load(JNIEnv *env, jobject thiz,
        jstring path, jobjectArray filenames) {
    /* The stand-in needs no model: the paths are read and let go. */
    if (path != NULL) {
        const char *p = (*env)->GetStringUTFChars(env, path, NULL);
        if (p != NULL) {
            (*env)->ReleaseStringUTFChars(env, path, p);
        }
    }
    jsize count = filenames == NULL ? 0 : (*env)->GetArrayLength(env, filenames);
    for (jsize i = 0; i < count; i++) {
        jstring name = (jstring) (*env)->GetObjectArrayElement(env, filenames, i);
        if (name != NULL) {
            const char *n = (*env)->GetStringUTFChars(env, name, NULL);
            if (n != NULL) {
                (*env)->ReleaseStringUTFChars(env, name, n);
            }
            (*env)->DeleteLocalRef(env, name);
        }
    }
    atomic_store(&loaded, 1);
}

JNIEXPORT void JNICALL Java_es_zaltaren_sdk_v1_provider_inphone_NativeCore_stop(JNIEnv *env, jobject thiz) {
    atomic_store(&loaded, 0);
}

JNIEXPORT void JNICALL Java_es_zaltaren_sdk_v1_provider_inphone_NativeCore_sendProtobufMessage(JNIEnv *env,
        jobject thiz, jbyteArray buffer) {
    if (!atomic_load(&loaded) || buffer == NULL) {
        return;
    }
    jsize length = (*env)->GetArrayLength(env, buffer);
    uint8_t *in = malloc(length > 0 ? (size_t) length : 1);
    uint8_t *out = malloc(length > 0 ? (size_t) length : 1);
    if (in == NULL || out == NULL) {
        free(in);
        free(out);
        return;
    }
    (*env)->GetByteArrayRegion(env, buffer, 0, length, (jbyte *) in);
    size_t pos = 0, used = 0, end = (size_t) length;
    int has_pose = 0;
    while (pos < end) {
        size_t start = pos;
        uint64_t key, skip;
        if (!read_varint(in, end, &pos, &key)) {
            break;
        }
        switch (key & 7) {
            case 0:
                if (!read_varint(in, end, &pos, &skip)) {
                    pos = end + 1;
                }
                break;
            case 1:
                pos += 8;
                break;
            case 2:
                if (!read_varint(in, end, &pos, &skip) || skip > end - pos) {
                    pos = end + 1;
                } else {
                    pos += (size_t) skip;
                }
                break;
            case 5:
                pos += 4;
                break;
            default:
                pos = end + 1;
        }
        if (pos > end) {
            break; /* a malformed message: no answer */
        }
        uint64_t field = key >> 3;
        if (field == 1 || field == 3) {
            for (size_t i = start; i < pos; i++) {
                out[used++] = in[i];
            }
            has_pose |= field == 3;
        }
    }
    if (pos == end && has_pose) {
        jbyteArray answer = (*env)->NewByteArray(env, (jsize) used);
        if (answer != NULL) {
            (*env)->SetByteArrayRegion(env, answer, 0, (jsize) used, (const jbyte *) out);
            jclass cls = (*env)->GetObjectClass(env, thiz);
            jmethodID receive = (*env)->GetMethodID(env, cls, "receiveProtobufPose", "([B)V");
            if (receive != NULL) {
                (*env)->CallVoidMethod(env, thiz, receive, answer);
            }
            (*env)->DeleteLocalRef(env, cls);
            (*env)->DeleteLocalRef(env, answer);
        }
    }
    free(in);
    free(out);
}
