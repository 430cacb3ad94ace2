/*
 * Stand-in for the handheld's GPIO library (libModuleManager), which this machine lacks.
 * It keeps the last value written on each line and answers 1 (set succeeded) to every write.
 */
#include <jni.h>

static jint lines[8];

JNIEXPORT jint JNICALL Java_dag_ModuleManager_ModuleManager_JINReadGPIO(JNIEnv *env, jobject self, jint cmd)
{
    return (cmd >= 0 && cmd < 8) ? lines[cmd] : 0;
}

JNIEXPORT jint JNICALL Java_dag_ModuleManager_ModuleManager_JINWriteGPIO(JNIEnv *env, jobject self, jint value, jint cmd)
{
    if (cmd < 0 || cmd >= 8)
        return 0;
    lines[cmd] = value;
    return 1;
}
