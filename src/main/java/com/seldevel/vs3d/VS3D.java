/*
 * Wraps a native library that owns an EGL context tied to an Android Surface and runs GL texture
 * processing in it. The static block loads the library before any native method can run. The
 * one-argument constructor initializes native state with the surface, then creates the context and
 * fails if the returned handle is 0. The handle is kept as a long and passed back to makeCurrent()
 * and destroy().
 */
package com.seldevel.vs3d;

import android.content.res.AssetManager;
import android.view.Surface;

import lombok.SneakyThrows;

public class VS3D {
    static
    {
        System.loadLibrary("seldevel3d");
    }

    protected static boolean init = false;

    /**
     * Native EGL context handle; 0 means none, and makeCurrent() then makes no native call.
     */
    protected long mEGLContext = 0;
    protected int mProcessMode = 0;

    @SneakyThrows
    protected VS3D(Surface surface)
    {
        initialize(surface);
        mEGLContext = eglContext(surface);
        if (mEGLContext == 0)
            throw new Exception("GLContext create Error!");
    }


    protected VS3D(Surface surface, int process_mode)
    {

        mProcessMode = process_mode;
        mEGLContext = eglContext(surface);
    }

    protected static native void initialize(Surface surface);

    protected static native int createTexture();

    protected native void setOutputFormat(int outputFormat);

    public native void setVideoRotation(int rotation);

    public native void setPreviewRotation(int rotation);

    protected native void setOutputSize(int width, int height);

    protected native void setVideoSize(int width, int height);

    protected native void processTexture(int texture);

    public void makeCurrent()
    {
        if (mEGLContext != 0)
            makeCurrent(mEGLContext);
    }

    public native void setOutputView();

    public native void removeOutputView();

    protected native long eglContext(Surface surface);

    protected native void makeCurrent(long eglContext);

    public native boolean startVS3D(AssetManager assetManager);

    public native void stopVS3D();

    protected native void destroy(long eglContext);

    protected static native void destroyTexture(int texture);

}
