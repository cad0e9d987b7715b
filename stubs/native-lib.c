/*
 * Stand-in for the native library "native-lib" (the audio engine and speech recognizer that
 * MainActivity loads with System.loadLibrary and calls through its external funs).
 * It plays nothing and recognizes nothing: it only keeps what it is told (engine created and
 * whether recording is permitted, voice detection on/off, which commands are enabled).
 * The real engine calls back into MainActivity's voiceCommandWake, voiceCommandDetected and
 * voiceCommandTimeout; this stand-in never does, since it recognizes nothing.
 */
#include <jni.h>

#define COMMAND_COUNT 8 /* commands 1-7; index 0 unused */

static jboolean engineCreated = JNI_FALSE;
static jboolean recordPermitted = JNI_FALSE;
static jboolean voiceDetectionEnabled = JNI_FALSE;
static jboolean commandEnabled[COMMAND_COUNT];

JNIEXPORT jboolean JNICALL
Java_net_dorvodor_mcs_MainActivity_createAudioEngine(JNIEnv *env, jobject thiz, jobject assets, jboolean permitted)
{
    engineCreated = JNI_TRUE;
    recordPermitted = permitted;
    return engineCreated;
}

JNIEXPORT void JNICALL
Java_net_dorvodor_mcs_MainActivity_playSample(JNIEnv *env, jobject thiz, jint sampleId)
{
    /* nothing to play */
}

JNIEXPORT void JNICALL
Java_net_dorvodor_mcs_MainActivity_setVoiceDetectionEnabled(JNIEnv *env, jobject thiz, jboolean enabled)
{
    voiceDetectionEnabled = enabled;
}

JNIEXPORT void JNICALL
Java_net_dorvodor_mcs_MainActivity_setVoiceDetectionCommandEnabled(JNIEnv *env, jobject thiz, jint command, jboolean enabled)
{
    if (command >= 0 && command < COMMAND_COUNT) {
        commandEnabled[command] = enabled;
    }
}
