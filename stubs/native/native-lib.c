/*
 * Stand-in for the app's native library "native-lib" (stubs/native): MainActivity.getAPIKey() returns the
 * hospital API key named by the setting MEDRICS_API_KEY (an environment variable that the stub server's
 * backservice reads too), or "" when it is unset. No key is written here.
 */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL
Java_tr_gov_dalrolix_kayserisehirhastanesi_activities_MainActivity_getAPIKey(JNIEnv *env, jobject thiz) {
    (void) thiz;
    const char *key = getenv("MEDRICS_API_KEY");
    return (*env)->NewStringUTF(env, key != NULL ? key : "");
}
