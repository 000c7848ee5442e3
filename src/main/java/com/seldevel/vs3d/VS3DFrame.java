/*
 * Feeds camera frames through native processing. surfaceTexture() creates a GL texture in this
 * object's context and wraps it in a SurfaceTexture that reports back here, and each frame
 * callback latches the newest image into that texture and passes it to native code while started.
 * Setters keep Java copies of sizes, format, camera and mirror flags and push derived values to
 * native code, so changing one setting re-sends the settings that depend on it. destroy() releases
 * the SurfaceTexture, then the texture, then the context.
 */
package com.seldevel.vs3d;

import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.obbelix.cloud.CloudClient;
import com.obbelix.cloud.TimedEvent;
import com.seldevel.Seldevel;
import com.seldevel.core.VSRawBytesCallback;

public class VS3DFrame extends VS3D implements SurfaceTexture.OnFrameAvailableListener
{

    protected TimedEvent mStat;

    protected SurfaceTexture surfaceTexture;
    protected int textureId;
    /**
     * Sized by setOutputFormat() and replaced only when too small, so it never shrinks.
     */
    protected byte[] outputBytes = null;

    protected VSRawBytesCallback rawBytesCallback = null;

    protected boolean running = false;

    protected int cameraPosition = 0;
    /**
     * 1 makes setVideoSize() swap width and height and selects the rotated mirror codes.
     */
    protected int outputImageOritation = 1;

    protected int videoWidth = 0;
    protected int videoHeight = 0;

    protected int outputWidth = 0;
    protected int outputHeight = 0;
    protected int outputFormat = 0;

    protected boolean mirrorFrontVideo = false;
    protected boolean mirrorBackVideo = false;
    protected boolean mirrorFrontPreview = false;
    protected boolean mirrorBackPreview = false;

    private AssetManager assetManager;

    public Handler        handler;
    /**
     * Overwritten by each constructor call, so it holds the most recently built instance.
     */
    public static VS3DFrame shareInstance;

    public VS3DFrame(Surface surface) {
        super(surface);
        shareInstance = this;
    }

    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }

    public boolean start(AssetManager assetManager) {

        // The cloud flag is set on every call, even one that returns false. A repeat call is
        // refused only while running and the authorization check passes; otherwise a new timed
        // event replaces mStat.
        CloudClient.enabled = true;
        if (running && Seldevel.authorization())
        {
            Log.e(Seldevel.TAG, "Seldevel Process is Running!");
            return false;
        }
        running = true;
        mStat = new TimedEvent("ServiceLog");
        this.assetManager = assetManager;
        return true;
    }

    public boolean stop()
    {
        // running is only set true in start(), which also creates mStat, so finish() below never
        // sees a null from this path.
        if (!running)
        {
            Log.e(Seldevel.TAG, "Seldevel Process isn't Running!");
            return false;
        }
        running = false;
        mStat.finish();
        return true;
    }



    /**
     * The context is made current first because createTexture() allocates the texture in whichever
     * context is current. Frames then arrive at onFrameAvailable() of this object.
     */
    public SurfaceTexture surfaceTexture() {
        makeCurrent();
        textureId = createTexture();
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        return surfaceTexture;
    }

    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Frames arriving while stopped are dropped without being latched.
        if (!running)
            return;

        // updateTexImage() needs the texture's context current on the calling thread, so this must
        // come first.
        makeCurrent();
        surfaceTexture.updateTexImage();
        super.processTexture(textureId);
    }

    /**
     * Each mirror setter pushes a rotation only when its own camera is active, so a switch
     * re-sends the stored flags for the new camera.
     */
    public void setCameraPosition(int cameraPosition) {
        this.cameraPosition = cameraPosition;
        if (cameraPosition == CAMERA_FACING_FRONT)
        {
            setMirrorFrontVideo(mirrorFrontVideo);
            setMirrorFrontPreview(mirrorFrontPreview);
        }
        else
        {
            setMirrorBackVideo(mirrorBackVideo);
            setMirrorBackPreview(mirrorBackPreview);
        }
    }

    public void setOutputImageOritation(int oritation)
    {
        // An unchanged value is a no-op; otherwise the stored video size is re-sent so the swap
        // follows the new value.
        if (outputImageOritation == oritation)
            return;

        outputImageOritation = oritation;
        setVideoSize(videoWidth, videoHeight);
    }

    public void setVideoSize(int width, int height)
    {
        videoWidth = width;
        videoHeight = height;
        // Example: with orientation 1, setVideoSize(1280, 720) stores 1280x720 but passes 720x1280
        // to native code.
        if (outputImageOritation == 1)
            super.setVideoSize(height, width);
        else
            super.setVideoSize(width, height);

    }

    public void setOutputSize(int width, int height)
    {
        outputWidth = width;
        outputHeight = height;
        super.setOutputSize(outputWidth, outputHeight);
        // Re-runs format handling so the buffer is resized for the new dimensions.
        setOutputFormat(outputFormat);
    }


    protected void setOutputFormat(int outputFormat)
    {

        this.outputFormat = outputFormat;

        if (this.outputFormat != GPU_UNKNOWN)
        {
            super.setOutputFormat(outputFormat);
        }

        // Example: NV21 at 640x480 needs 640*480*3/2 = 460800 bytes, RGBA needs 640*480*4 =
        // 1228800. The video size is used when either output dimension is 0; formats without a
        // rule here leave 0.
        int desiredSize = 0;
        if ((outputFormat == GPU_YUV420P || outputFormat == GPU_YV12 || outputFormat == GPU_NV21))
        {
            if (outputWidth == 0 || outputHeight == 0)
                desiredSize = videoWidth * videoHeight * 3 / 2;
            else
                desiredSize = outputWidth * outputHeight * 3 / 2;
        }
        else
        if (outputFormat == GPU_RGBA)
        {
            if (outputWidth == 0 || outputHeight == 0)
                desiredSize = videoWidth * videoHeight * 4;
            else
                desiredSize = outputWidth * outputHeight * 4;
        }


        // GPU_UNKNOWN leaves the buffer alone; for other formats a null buffer with desiredSize 0
        // becomes an empty array.
        if (this.outputFormat != GPU_UNKNOWN && (outputBytes == null || outputBytes.length < desiredSize))
            outputBytes = new byte[desiredSize];
    }

    /**
     * The flag is always stored, but a rotation is sent only for the front camera: with
     * orientation 1, mirror gives GPURotateRight and no mirror GPURotateRightFlipVertical;
     * otherwise GPURotate180 and GPUFlipVertical.
     */
    public void setMirrorFrontVideo(boolean mirror)
    {
        mirrorFrontVideo = mirror;

        if (cameraPosition == CAMERA_FACING_FRONT)
        {
            if (outputImageOritation == 1)
            {
                if (mirror)
                {
                    super.setVideoRotation(GPURotateRight);
                }
                else
                {
                    super.setVideoRotation(GPURotateRightFlipVertical);
                }
            }
            else
            {
                if (mirror)
                {
                    super.setVideoRotation(GPURotate180);
                }
                else
                {
                    super.setVideoRotation(GPUFlipVertical);
                }
            }
        }
    }

    /**
     * The preview is flipped horizontally exactly when mirror differs from mirrorFrontVideo, so
     * both orientation branches give the same result. It reads mirrorFrontVideo, so the video flag
     * should be set first, as setCameraPosition() does.
     */
    public void setMirrorFrontPreview(boolean mirror)
    {
        mirrorFrontPreview = mirror;

        // Only the back camera returns here, so any other cameraPosition value is handled as
        // front.
        if (cameraPosition == CAMERA_FACING_BACK)
            return ;

        if (outputImageOritation == 1)
        {
            if (mirror)
            {
                if (mirrorFrontVideo)
                {
                    super.setPreviewRotation(GPUNoRotation);
                }
                else
                {
                    super.setPreviewRotation(GPUFlipHorizonal);
                }
            }
            else
            {
                if (mirrorFrontVideo)
                {
                    super.setPreviewRotation(GPUFlipHorizonal);
                }
                else
                {
                    super.setPreviewRotation(GPUNoRotation);
                }
            }
        }
        else
        {
            if (mirror && mirrorFrontVideo)
            {
                super.setPreviewRotation(GPUNoRotation);
            }
            else if (mirror)
            {
                super.setPreviewRotation(GPUFlipHorizonal);
            }
            else if (mirrorFrontVideo)
            {
                super.setPreviewRotation(GPUFlipHorizonal);
            }
            else
            {
                super.setPreviewRotation(GPUNoRotation);
            }
        }
    }

    /**
     * With orientation 1, mirror gives GPURotateLeft and no mirror GPURotateRightFlipHorizontal;
     * any other orientation sends GPUFlipVertical whatever the flag.
     */
    public void setMirrorBackVideo(boolean mirror)
    {
        mirrorBackVideo = mirror;

        if (cameraPosition == CAMERA_FACING_BACK)
        {
            if (outputImageOritation == 1)
            {
                if (mirror)
                {
                    super.setVideoRotation(GPURotateLeft);
                }
                else
                {
                    super.setVideoRotation(GPURotateRightFlipHorizontal);
                }
            }
            else
            {
                super.setVideoRotation(GPUFlipVertical);
            }
        }
    }

    public void setMirrorBackPreview(boolean mirror)
    {
        mirrorBackPreview = mirror;
        // A mirrored preview over unmirrored back video sends nothing and keeps the previous
        // preview rotation.
        if (cameraPosition == CAMERA_FACING_BACK && (mirrorBackVideo || !mirror))
            super.setPreviewRotation(GPUNoRotation);
    }



    public void destroy()
    {
        // The context must be current before the texture is released. textureId -1 marks it as
        // released. The SurfaceTexture goes first, so that no frame reaches a destroyed context.
        if (surfaceTexture != null)
        {
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
        }
        makeCurrent();
        destroyTexture(textureId);
        destroy(mEGLContext);
        textureId = -1;
    }

    /**
     * Codes passed to setVideoRotation() and setPreviewRotation().
     */
    public static final int GPUNoRotation           = 0x00;
    public static final int GPURotateLeft           = 0x01;
    public static final int GPURotateRight          = 0x02;
    public static final int GPUFlipVertical         = 0x03;
    public static final int GPUFlipHorizonal        = 0x04;
    public static final int GPURotateRightFlipVertical    = 0x05;
    public static final int GPURotateRightFlipHorizontal  = 0x06;
    public static final int GPURotate180            = 0x07;

    /**
     * setOutputFormat() sizes the buffer for RGBA, NV21, YUV420P and YV12 only.
     */
    public static final int GPU_UNKNOWN = 0;
    public static final int GPU_RGBA = 1;
    public static final int GPU_NV21 = 2;
    public static final int GPU_YUV420P = 3;
    public static final int GPU_YV12 = 4;
    public static final int GPU_YUV444 = 5;
    public static final int GPU_NV12 = 6;
    public static final int GPU_BGRA = 7;

    public static final int GPU_RPOCESS_TEXTURE = 0;
    public static final int GPU_PROCESS_BYTES = 1;

    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

}
