/*
 * Robolectric tests drive a VS3DFrame and check the renderer calls it makes by reading the shared
 * LOG file with a moving cursor. Each test starts the local cloud server and initialises
 * CloudClient before building the frame, so the frame can reach the cloud. Each test then skips
 * the lines already in the log, so every check sees only the calls since the previous look, in
 * order. The tests cover frame processing gated by start, stop and destroy, rotation choice for
 * both cameras in both orientations, and video size, output size and the output buffer.
 */
package com.seldevel.vs3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.obbelix.cloud.CloudClient;

import cloudstub.CloudServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VS3DFrameTest {
    /** The renderer stand-in writes each call it gets here. */
    static final Path LOG = Paths.get(System.getenv("SELDEVEL3D_LOG"));

    VS3DFrame frame;
    /**
     * Count of log lines already consumed. It starts at 0 for each test instance, but the log file
     * keeps earlier tests' lines.
     */
    int seen;

    @Before
    public void setUp() throws Exception {
        // Must come first: start sets the base URL property that CloudClient reads. A repeat start
        // while the server runs does nothing.
        CloudServer.start();
        CloudClient.init(RuntimeEnvironment.getApplication(), "appId", "appKey");
        frame = new VS3DFrame(new Surface(new SurfaceTexture(0)));
        // Moves the cursor past every line already logged, including earlier tests' lines, so each
        // test starts clean.
        calls();
    }

    /** The renderer's calls since the last look. */
    List<String> calls() throws Exception {
        // A log file that does not exist yet counts as no calls.
        List<String> lines = Files.exists(LOG) ? Files.readAllLines(LOG) : Collections.emptyList();
        // The min keeps subList in range if the file got shorter than the cursor; for example seen
        // 10 and size 4 give an empty list and reset seen to 4.
        List<String> recent = lines.subList(Math.min(seen, lines.size()), lines.size());
        seen = lines.size();
        return recent;
    }

    void assertCalls(String... expected) throws Exception {
        // An exact, ordered match; assertCalls() with no arguments asserts that nothing was
        // logged.
        assertEquals(Arrays.asList(expected), calls());
    }

    @Test
    public void startProcessesFramesOnlyWhileRunningThenStopsAndDestroys() throws Exception {
        long context = frame.mEGLContext;
        assertTrue(context != 0);
        SurfaceTexture texture = frame.surfaceTexture();
        assertNotNull(texture);
        int id = frame.textureId;
        // Asking for the surface texture is what makes the context current and creates the
        // texture, since setUp already skipped the constructor's lines.
        assertCalls("makeCurrent " + context, "createTexture " + id);

        // A frame that arrives before start is dropped without any renderer call.
        frame.onFrameAvailable(texture);
        assertCalls();
        assertTrue(frame.start(RuntimeEnvironment.getApplication().getAssets()));
        // A second start is refused whatever its argument.
        assertFalse("a repeat start is refused", frame.start(null));
        frame.onFrameAvailable(texture);
        assertCalls("makeCurrent " + context, "processTexture " + id);

        // stop is expected to add one ServiceLog object on the server asynchronously. The loop
        // polls up to 100 × 50 ms, about 5 s, for the count to change.
        int logs = CloudServer.objects("ServiceLog").size();
        assertTrue(frame.stop());
        assertFalse(frame.stop());
        for (int i = 0; i < 100 && CloudServer.objects("ServiceLog").size() == logs; i++) {
            Thread.sleep(50);
        }
        assertEquals(logs + 1, CloudServer.objects("ServiceLog").size());
        frame.onFrameAvailable(texture);
        assertCalls();

        frame.destroy();
        assertCalls("makeCurrent " + context, "destroyTexture " + id, "destroy " + context);
        assertEquals(-1, frame.textureId);
        // A frame that the camera still sends after destroy reaches no destroyed context.
        frame.start(null);
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        ShadowLooper.idleMainLooper();
        assertCalls();
    }

    @Test
    public void frontCameraRotationsInBothOrientations() throws Exception {
        frame.setCameraPosition(VS3DFrame.CAMERA_FACING_FRONT);
        // With the default orientation, switching to the front camera pushes both rotations at
        // once.
        assertCalls("setVideoRotation " + VS3DFrame.GPURotateRightFlipVertical,
                "setPreviewRotation " + VS3DFrame.GPUNoRotation);
        frame.setMirrorFrontVideo(true);
        // Mirroring front video in the default orientation turns the flipped right rotation into a
        // plain right rotation.
        assertCalls("setVideoRotation " + VS3DFrame.GPURotateRight);
        frame.setMirrorFrontPreview(false);
        assertCalls("setPreviewRotation " + VS3DFrame.GPUFlipHorizonal);
        frame.setMirrorFrontPreview(true);
        assertCalls("setPreviewRotation " + VS3DFrame.GPUNoRotation);

        // Changing orientation resends the video size. It is 0 0 here because no size was ever
        // set.
        frame.setOutputImageOritation(0);
        assertCalls("setVideoSize 0 0");
        frame.setMirrorFrontVideo(true);
        // In orientation 0, front video gives Rotate180 when mirrored and FlipVertical when not.
        assertCalls("setVideoRotation " + VS3DFrame.GPURotate180);
        frame.setMirrorFrontPreview(false);
        assertCalls("setPreviewRotation " + VS3DFrame.GPUFlipHorizonal);
        frame.setMirrorFrontVideo(false);
        assertCalls("setVideoRotation " + VS3DFrame.GPUFlipVertical);
        frame.setMirrorFrontPreview(true);
        assertCalls("setPreviewRotation " + VS3DFrame.GPUFlipHorizonal);
        frame.setMirrorFrontPreview(false);
        assertCalls("setPreviewRotation " + VS3DFrame.GPUNoRotation);

        // Back-camera mirrors are only stored while the front camera is on.
        frame.setMirrorBackVideo(true);
        frame.setMirrorBackPreview(true);
        assertCalls();
    }

    @Test
    public void backCameraRotationsInBothOrientations() throws Exception {
        frame.setMirrorBackVideo(true);
        // Back camera, default orientation: mirrored video gives RotateLeft and unmirrored video
        // gives RotateRightFlipHorizontal.
        assertCalls("setVideoRotation " + VS3DFrame.GPURotateLeft);
        frame.setMirrorBackVideo(false);
        assertCalls("setVideoRotation " + VS3DFrame.GPURotateRightFlipHorizontal);
        frame.setMirrorBackPreview(true);
        assertCalls();
        frame.setMirrorBackPreview(false);
        assertCalls("setPreviewRotation " + VS3DFrame.GPUNoRotation);

        frame.setCameraPosition(VS3DFrame.CAMERA_FACING_FRONT);
        // Discards the front camera's rotation lines, so only what the switch back pushes is
        // checked.
        calls();
        frame.setCameraPosition(VS3DFrame.CAMERA_FACING_BACK);
        assertCalls("setVideoRotation " + VS3DFrame.GPURotateRightFlipHorizontal,
                "setPreviewRotation " + VS3DFrame.GPUNoRotation);

        frame.setOutputImageOritation(0);
        // Discards the setVideoSize line that the orientation change logs.
        calls();
        frame.setMirrorBackVideo(true);
        // In orientation 0, mirrored back video gives FlipVertical.
        assertCalls("setVideoRotation " + VS3DFrame.GPUFlipVertical);
        frame.setMirrorFrontVideo(true);
        frame.setMirrorFrontPreview(true);
        assertCalls();
    }

    @Test
    public void sizesAndOutputBuffer() throws Exception {
        frame.setVideoSize(1280, 720);
        // The default orientation sends height before width. Orientation 0 sends them as given,
        // and repeating the same orientation logs nothing.
        assertCalls("setVideoSize 720 1280");
        frame.setOutputImageOritation(0);
        assertCalls("setVideoSize 1280 720");
        frame.setOutputImageOritation(0);
        assertCalls();

        // An unknown format is neither sent nor given a buffer.
        frame.setOutputFormat(VS3DFrame.GPU_UNKNOWN);
        assertCalls();
        assertNull(frame.outputBytes);
        // With no output size the video size is used.
        frame.setOutputFormat(VS3DFrame.GPU_YUV420P);
        assertCalls("setOutputFormat " + VS3DFrame.GPU_YUV420P);
        // YUV420P is a full luma plane plus quarter-size U and V planes: 1280 × 720 × 3 / 2 =
        // 1,382,400 bytes.
        assertEquals(1280 * 720 * 3 / 2, frame.outputBytes.length);
        frame.setOutputSize(1920, 1080);
        // A new output size resends the current format, so the buffer is resized: 1920 × 1080 × 3
        // / 2 = 3,110,400 bytes.
        assertCalls("setOutputSize 1920 1080", "setOutputFormat " + VS3DFrame.GPU_YUV420P);
        assertEquals(1920 * 1080 * 3 / 2, frame.outputBytes.length);
        frame.setOutputFormat(VS3DFrame.GPU_RGBA);
        // RGBA takes 4 bytes per pixel: 8,294,400 bytes.
        assertEquals(1920 * 1080 * 4, frame.outputBytes.length);
        // The buffer only grows.
        frame.setOutputFormat(VS3DFrame.GPU_NV21);
        // NV21 would need 3,110,400 bytes, so the larger 8,294,400-byte buffer is kept.
        assertEquals(1920 * 1080 * 4, frame.outputBytes.length);
    }
}
