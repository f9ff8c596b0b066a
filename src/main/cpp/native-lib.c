/*
 * native-lib: the values MainActivity keeps out of its Java code.
 * The store's public key and the release certificate's hash are not in this repository: PB_KEY is a
 * valid RSA public key whose private half was thrown away when it was made, so no purchase made here
 * verifies, and RELEASE_CERT_HASH is a placeholder that no certificate made here matches.
 */
#include <jni.h>

#define PB_KEY "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAs9bOqPYQJXJ9s4U8YlpKUjQm384isBepM7buHno1OyL7hkNqcubSDRK3PwkWN8CC8AAegS46nG5eX9WGEiRaCJ0F4KCSwx3DAk7K11KwWnSgN+UDxIaZjusluH961s7JisHB+K8NmIVkz8PZ9CE0DjBPLYlvaMp/Mfq6UEyH6Nc/ku13x/sQygI4mjdwGXU6Q5lB8Ol/po1e+yc5cWrdwDnZclhya93RduKiFWv/dC80eAtaaaGaqJgwc4day1op6W5Hy+ECFaWk9TpHL+ntokLuQn8GUsoIUr3co/SKexpuEjszKnRZ5wB7F76Ip8fBsDNJmK53kpWu3haed547UQIDAQAB"
#define RELEASE_CERT_HASH 0x2F6A91C3
#define PACKER "rrbgroupd-packer"

JNIEXPORT jstring JNICALL
Java_com_cyrilio_rrbgroupd_MainActivity_getPacker(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, PACKER);
}

JNIEXPORT jstring JNICALL
Java_com_cyrilio_rrbgroupd_MainActivity_getPBkey(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, PB_KEY);
}

JNIEXPORT jboolean JNICALL
Java_com_cyrilio_rrbgroupd_MainActivity_boolmethod(JNIEnv *env, jobject thiz, jint hash) {
    return hash == (jint) RELEASE_CERT_HASH ? JNI_TRUE : JNI_FALSE;
}
