/*
 * Runs one session in order: it starts CloudServer and initialises the client, logs a user in and
 * saves a Song twice, drives the audio frame with a generated microphone and an accompaniment
 * track, and finally starts and stops the 3D video frame on a surface with no screen. Each
 * asynchronous callback becomes a blocking wait on a CompletableFuture or a latch, so the steps
 * run strictly one after another. Outcomes are printed rather than asserted.
 */
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.obbelix.cloud.CloudClient;
import com.obbelix.cloud.CloudError;
import com.obbelix.cloud.CloudObject;
import com.obbelix.cloud.CloudUser;
import com.obbelix.cloud.ObjectCallback;
import com.obbelix.cloud.UserCallback;
import com.seldevel.audio.VSAudioFrame;
import com.seldevel.vs3d.VS3DFrame;

import cloudstub.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * What an app does with the SDK, run by `mvn -B test -Dtest=Example`. The host's part (the cloud
 * stand-in, microphone samples, the MP3's track, a camera frame) is done here as well.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("cloud stand-in: " + CloudServer.start());
        CloudClient.init(app, "example-app", "example-key");
        System.out.println("device id: " + CloudClient.getDeviceId());

        CompletableFuture<Object> login = new CompletableFuture<>();
        CloudUser user = new CloudUser();
        // Both callbacks complete the future, so the wait ends either way; only 10 seconds without
        // an answer throws.
        user.loginWithoutPassword("singer", new UserCallback() {
            public void onSuccess(CloudUser user) {
                login.complete(user);
            }

            public void onFailure(CloudError error) {
                login.complete(error.getErrMsg());
            }
        });
        login.get(10, TimeUnit.SECONDS);
        System.out.println("user: " + user.getString("_id"));

        CloudObject song = new CloudObject("Song");
        song.put("title", "Duet");
        song.put("singer", user);
        save(song);
        // The second save sends only the changed field as an update, as CloudTest checks.
        song.put("plays", 2);
        save(song);
        System.out.println("song: " + song);

        // The host's microphone: a 440 Hz tone.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int frame = 0;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                ByteBuffer samples = ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN);
                // Four bytes per frame, the same sample on both channels; a tail under four bytes
                // is left as it was.
                while (samples.remaining() >= 4) {
                    short sample = (short) (6000 * Math.sin(2 * Math.PI * 440 * frame++ / 44100));
                    samples.putShort(sample).putShort(sample);
                }
                try {
                    // 176400 is 44100 frames of 4 bytes, so a 4096-byte read sleeps 23 ms, about
                    // as long as recording it would take.
                    Thread.sleep(size * 1000L / 176400);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // The host's MP3 parser: the file's one track, which the host's decoder passes through.
        File dir = Files.createTempDirectory("example").toFile();
        File mp3 = new File(dir, "accompany.mp3");
        byte[] track = new byte[64 * 1024];
        ByteBuffer trackSamples = ByteBuffer.wrap(track).order(ByteOrder.LITTLE_ENDIAN);
        while (trackSamples.hasRemaining()) {
            // Position is read before the put, so the values run 0, 20, 40 up to 3980 and repeat
            // every 400 bytes, over 32768 samples.
            trackSamples.putShort((short) (trackSamples.position() % 400 * 10));
        }
        // The file and the registered track hold the same bytes, so a decoder that passes them
        // through leaves a cache equal to the file.
        Files.write(mp3.toPath(), track);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(mp3.getPath()),
                MediaFormat.createAudioFormat("audio/mpeg", 44100, 2), track);

        VSAudioFrame audio = new VSAudioFrame();
        AtomicLong chunks = new AtomicLong();
        AtomicLong bytes = new AtomicLong();
        audio.setSoundBytesCallback(chunk -> {
            chunks.incrementAndGet();
            bytes.addAndGet(chunk.length);
        });
        HandlerThread progress = new HandlerThread("decode-progress");
        progress.start();
        // Progress goes to its own looper thread because this thread blocks in await and sleep.
        audio.setmHandler(new Handler(progress.getLooper(), msg -> {
            System.out.println("decoded " + msg.getData().getInt("progress") + " of " + audio.getDecodeMaxSize() + " bytes");
            return true;
        }));
        CountDownLatch decoded = new CountDownLatch(1);
        audio.setMP3Accompany(mp3.getPath(), dir.getPath(), decoded::countDown);
        // Waits up to 10 s; the await's result is not checked and the run goes on either way.
        decoded.await(10, TimeUnit.SECONDS);
        // Start comes first because, as VSAudioFrameTest shows, accompaniment and effects report
        // MIXER_NOT_FOUND with no running mixer.
        audio.start();
        System.out.println("startAccompany: " + audio.startAccompany());
        System.out.println("openSoundEffects: " + audio.openSoundEffects());
        audio.setMixerPitch(3);
        // About half a second of mixing: at 23 ms per 4096-byte read, roughly twenty chunks.
        Thread.sleep(500);
        audio.stop();
        progress.quitSafely();
        System.out.println("mixer output: " + chunks.get() + " chunks, " + bytes.get() + " bytes");
        System.out.println("accompaniment cache " + audio.getPCMAccompanyPath() + ": "
                + new File(audio.getPCMAccompanyPath()).length() + " bytes");

        String logName = System.getenv("SELDEVEL3D_LOG");
        Path log = logName == null ? null : Paths.get(logName);
        // Lines already in the log are counted so only those added by the video steps are printed;
        // with the variable unset this part is skipped.
        int before = log != null && Files.exists(log) ? Files.readAllLines(log).size() : 0;
        Surface surface = new Surface(new SurfaceTexture(0));
        VS3DFrame video = new VS3DFrame(surface);
        video.start(app.getAssets());
        SurfaceTexture camera = video.surfaceTexture();
        // Calls the frame's own listener method with its texture, as if the camera had delivered a
        // frame.
        video.onFrameAvailable(camera);
        video.setCameraPosition(VS3DFrame.CAMERA_FACING_FRONT);
        video.setMirrorFrontVideo(true);
        video.setMirrorFrontPreview(true);
        video.stop();
        video.destroy();
        surface.release();
        if (log != null) {
            List<String> lines = Files.readAllLines(log);
            System.out.println("renderer got: " + lines.subList(before, lines.size()));
        }
    }

    static void save(CloudObject object) throws Exception {
        CompletableFuture<Object> saved = new CompletableFuture<>();
        object.save(new ObjectCallback() {
            public void onSuccess(CloudObject obj) {
                saved.complete(obj);
            }

            public void onFailure(CloudError error) {
                saved.complete(error.getErrMsg());
            }
        });
        Object outcome = saved.get(10, TimeUnit.SECONDS);
        // Identity tells success, where the future holds the object itself, from failure, where it
        // holds the message text.
        System.out.println(outcome == object ? "saved " + object.getString("_id") : "save failed: " + outcome);
    }
}
