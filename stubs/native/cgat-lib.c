/*
 * Small replacement for the CGM analytics native library "cgat-lib", which no package serves. The
 * SDK only loads it at init; the analytics themselves are in stubs/java/com/microtechmd/cgat/CGA.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) { return JNI_VERSION_1_6; }
