/*
 * Stand-in for the native 3D renderer libseldevel3d, which is not rebuilt here: it renders
 * nothing. Each of VS3D's native methods appends one line, its name and arguments, to the file
 * named by the environment variable SELDEVEL3D_LOG (standard error when that is unset).
 * eglContext answers a non-zero handle, createTexture a new texture id, startVS3D true.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static jint lastTexture = 0;
static jlong lastContext = 0;

static void logCall(const char *format, ...)
{
    const char *path = getenv("SELDEVEL3D_LOG");
    FILE *out = path ? fopen(path, "a") : stderr;
    va_list args;

    if (!out)
        return;
    va_start(args, format);
    vfprintf(out, format, args);
    va_end(args);
    fputc('\n', out);
    if (out == stderr)
        fflush(out);
    else
        fclose(out);
}

JNIEXPORT void JNICALL Java_com_seldevel_vs3d_VS3D_initialize(JNIEnv *env, jclass cls, jobject surface)
{
    logCall("initialize");
}

JNIEXPORT jint JNICALL Java_com_seldevel_vs3d_VS3D_createTexture(JNIEnv *env, jclass cls)
{
    logCall("createTexture %d", ++lastTexture);
    return lastTexture;
}

JNIEXPORT void JNICALL Java_com_seldevel_vs3d_VS3D_setOutputFormat(JNIEnv *env, jobject self, jint format)
{
    logCall("setOutputFormat %d", format);
}

JNIEXPORT void JNICALL Java_com_seldevel_vs3d_VS3D_setVideoRotation(JNIEnv *env, jobject self, jint rotation)
{
    logCall("setVideoRotation %d", rotation);
}

JNIEXPORT void JNICALL Java_com_seldevel_vs3d_VS3D_setPreviewRotation(JNIEnv *env, jobject self, jint rotation)
{
    logCall("setPreviewRotation %d", rotation);
}

JNIEXPORT void JNICALL Java_com_seldevel_vs3d_VS3D_setOutputSize(JNIEnv *env, jobject self, jint width, jint height)
{
    logCall("setOutputSize %d %d", width, height);
}

JNIEXPORT void JNICALL Java_com_seldevel_vs3d_VS3D_setVideoSize(JNIEnv *env, jobject self, jint width, jint height)
{
    logCall("setVideoSize %d %d", width, height);
}

JNIEXPORT void JNICALL Java_com_seldevel_vs3d_VS3D_processTexture(JNIEnv *env, jobject self, jint texture)
{
    logCall("processTexture %d", texture);
}

JNIEXPORT void JNICALL Java_com_seldevel_vs3d_VS3D_setOutputView(JNIEnv *env, jobject self)
{
    logCall("setOutputView");
}

JNIEXPORT void JNICALL Java_com_seldevel_vs3d_VS3D_removeOutputView(JNIEnv *env, jobject self)
{
    logCall("removeOutputView");
}

JNIEXPORT jlong JNICALL Java_com_seldevel_vs3d_VS3D_eglContext(JNIEnv *env, jobject self, jobject surface)
{
    logCall("eglContext %lld", (long long) ++lastContext);
    return lastContext;
}

JNIEXPORT void JNICALL Java_com_seldevel_vs3d_VS3D_makeCurrent(JNIEnv *env, jobject self, jlong context)
{
    logCall("makeCurrent %lld", (long long) context);
}

JNIEXPORT jboolean JNICALL Java_com_seldevel_vs3d_VS3D_startVS3D(JNIEnv *env, jobject self, jobject assetManager)
{
    logCall("startVS3D");
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_seldevel_vs3d_VS3D_stopVS3D(JNIEnv *env, jobject self)
{
    logCall("stopVS3D");
}

JNIEXPORT void JNICALL Java_com_seldevel_vs3d_VS3D_destroy(JNIEnv *env, jobject self, jlong context)
{
    logCall("destroy %lld", (long long) context);
}

JNIEXPORT void JNICALL Java_com_seldevel_vs3d_VS3D_destroyTexture(JNIEnv *env, jclass cls, jint texture)
{
    logCall("destroyTexture %d", texture);
}
