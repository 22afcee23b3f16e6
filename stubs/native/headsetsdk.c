/* Stand-in for the headset SDK's native library (not served here): the native methods of
 * PvrClient, BatteryReceiver and QuasavexSDK. HMD questions go to the client's pvr service
 * (PvrClient.mManager); the rest is kept here and printed. */
#include <jni.h>
#include <stdio.h>

static jobject client;
static int display_width, display_height, portal_flags;
static long long frames, last_vsync;

static jobject manager(JNIEnv *env, jclass pvr_client) {
    jfieldID f = (*env)->GetStaticFieldID(env, pvr_client, "mManager",
            "Lcom/prilevik/pvrservice/PvrServiceManager;");
    return (*env)->GetStaticObjectField(env, pvr_client, f);
}

static jint battery_field(JNIEnv *env, jclass pvr_client, const char *name) {
    jobject m = manager(env, pvr_client);
    if (m == NULL) return -1;
    jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, m), "getBatteryInfo",
            "()Lcom/prilevik/pvrservice/BatteryInfo;");
    jobject info = (*env)->CallObjectMethod(env, m, get);
    if (info == NULL) return -1;
    return (*env)->GetIntField(env, info,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), name, "I"));
}

JNIEXPORT void JNICALL Java_com_brilerel_vrlib_PvrClient_initNative(JNIEnv *env, jobject self) {
    if (client != NULL) (*env)->DeleteGlobalRef(env, client);
    client = (*env)->NewGlobalRef(env, self);
}

JNIEXPORT void JNICALL Java_com_brilerel_vrlib_PvrClient_clientStatusNotify(JNIEnv *env, jobject self,
        jint type, jintArray args, jint count) {
    jint first = 0;
    if (args != NULL && count > 0) (*env)->GetIntArrayRegion(env, args, 0, 1, &first);
    printf("[headsetsdk] client status %d (%d args, first %d)\n", type, count, first);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_brilerel_vrlib_PvrClient_displayInterrupt(JNIEnv *env, jobject self,
        jlong vsync_base) {
    frames++;
    last_vsync = vsync_base;
}

/* Reads the display the client's service reports (PvrClient.getDisplayInfo). */
JNIEXPORT void JNICALL Java_com_brilerel_vrlib_PvrClient_updateDisplayInfo(JNIEnv *env, jobject self) {
    jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "getDisplayInfo",
            "()Lcom/prilevik/pvrservice/DisplayInfo;");
    jobject info = (*env)->CallObjectMethod(env, self, get);
    if (info == NULL) return;
    jclass c = (*env)->GetObjectClass(env, info);
    display_width = (*env)->GetIntField(env, info, (*env)->GetFieldID(env, c, "width", "I"));
    display_height = (*env)->GetIntField(env, info, (*env)->GetFieldID(env, c, "height", "I"));
    printf("[headsetsdk] display %dx%d\n", display_width, display_height);
    fflush(stdout);
}

JNIEXPORT jint JNICALL Java_com_brilerel_vrlib_PvrClient_getHmdBatteryLevel(JNIEnv *env, jclass c) {
    return battery_field(env, c, "level");
}

JNIEXPORT jint JNICALL Java_com_brilerel_vrlib_PvrClient_getHmdBatteryStatus(JNIEnv *env, jclass c) {
    return battery_field(env, c, "status");
}

JNIEXPORT void JNICALL Java_com_brilerel_vrlib_PvrClient_resetTrackingForHmd(JNIEnv *env, jclass c,
        jint mode) {
    jobject m = manager(env, c);
    if (m == NULL) return;
    jmethodID reset = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, m), "resetTracking", "(I)I");
    (*env)->CallIntMethod(env, m, reset, mode);
}

JNIEXPORT void JNICALL Java_com_brilerel_aosoperation_BatteryReceiver_nativeConsoleCommand(JNIEnv *env,
        jclass c, jlong index, jstring cmd) {
    const char *s = (*env)->GetStringUTFChars(env, cmd, NULL);
    printf("[headsetsdk] console %lld: %s\n", (long long) index, s);
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, cmd, s);
}

JNIEXPORT void JNICALL Java_com_brilerel_vrlib_QuasavexSDK_nativeInitPortalSdk(JNIEnv *env, jclass c,
        jint flags) {
    portal_flags = flags;
    printf("[headsetsdk] portal sdk init, flags 0x%x\n", flags);
    fflush(stdout);
}
