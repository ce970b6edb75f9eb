/*
 * Replacement for the AILink SDK's native library AILinkBle-lib (not served by any registry):
 * only getCrc32, the CRC-32 (IEEE 802.3, reflected polynomial 0xEDB88320) of the bytes.
 */
#include <jni.h>
#include <stdint.h>

JNIEXPORT jlong JNICALL Java_com_eldanex_ailinkble_AiLinkPwdUtil_getCrc32(JNIEnv *env, jclass cls, jbyteArray data) {
    jsize n = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    uint32_t crc = 0xFFFFFFFFu;
    for (jsize i = 0; i < n; i++) {
        crc ^= (uint8_t) bytes[i];
        for (int k = 0; k < 8; k++) {
            crc = (crc >> 1) ^ (0xEDB88320u & (0u - (crc & 1u)));
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return (jlong) (crc ^ 0xFFFFFFFFu);
}
