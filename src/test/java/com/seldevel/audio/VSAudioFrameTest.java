/*
 * Drives VSAudioFrame end to end on Robolectric. setUp starts CloudServer, initialises the client,
 * makes the shadow microphone repeat a fixed pattern and collects every chunk from the frame's
 * callback into a queue that tests wait on with awaitChunk. The tests check plain PCM output and
 * playback, the AAC path, MP3 decoding into a PCM cache, accompaniment mixing with clipping, and
 * the effect and pitch switches, and each ends with stop in tearDown. The mixer's thread is found
 * by its name, Mixer, to wait until it has ended.
 */
package com.seldevel.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.obbelix.cloud.CloudClient;

import cloudstub.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class VSAudioFrameTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** One microphone read as the host's source gives it: a sine wave, 1024 stereo frames. */
    static final byte[] MIC = new byte[4096];

    static {
        // i / 2 is integer division, so both channels of a frame share one value; the wave repeats
        // every 64 frames at amplitude 8000, frame 16 giving 8000, and 1024 frames hold 16
        // periods.
        ByteBuffer samples = ByteBuffer.wrap(MIC).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < MIC.length / 2; i++) {
            samples.putShort((short) (8000 * Math.sin(i / 2 * 2 * Math.PI / 64)));
        }
    }

    final BlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
    VSAudioFrame frame;

    @Before
    public void setUp() throws Exception {
        CloudServer.start();
        CloudClient.init(RuntimeEnvironment.getApplication(), "appId", "appKey");
        feedMicrophone(MIC);
        frame = new VSAudioFrame();
        frame.setSoundBytesCallback(chunks::add);
    }

    @After
    public void tearDown() {
        // Runs even for tests that never started the frame, where stop just returns false.
        frame.stop();
    }

    static void feedMicrophone(byte[] pattern) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each read starts the pattern again at its first byte, so a 4096-byte read of MIC
                // returns MIC exactly and a pattern of one repeated sample makes every read
                // constant.
                for (int i = 0; i < size; i++) {
                    data[offset + i] = pattern[i % pattern.length];
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    byte[] awaitChunk(Predicate<byte[]> matches) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Polls 100 ms at a time for up to 5 s; chunks that do not match are dropped, so each
            // wait sees only chunks newer than the last match.
            byte[] chunk = chunks.poll(100, TimeUnit.MILLISECONDS);
            if (chunk != null && matches.test(chunk)) {
                return chunk;
            }
        }
        fail("no such chunk came out");
        return null;
    }

    static boolean mixerRunning() {
        // Finds the mixer by its thread name among all live threads.
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("Mixer") && t.isAlive());
    }

    static void awaitMixerEnd() throws InterruptedException {
        // Up to 50 checks 100 ms apart, about 5 s.
        for (int i = 0; i < 50 && mixerRunning(); i++) {
            Thread.sleep(100);
        }
        assertFalse("mixer thread still running", mixerRunning());
    }

    static short[] samples(byte[] chunk) {
        short[] samples = new short[chunk.length / 2];
        ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    static byte[] constantPcm(int samples, int value) {
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            pcm.putShort((short) value);
        }
        return pcm.array();
    }

    @Test
    public void startHandsMicrophonePcmToCallbackAndSpeakerUntilStop() throws Exception {
        List<byte[]> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.add(bytes));

        assertTrue(frame.start());
        // With nothing switched on, the first chunk is the microphone's bytes unchanged.
        assertArrayEquals(MIC, awaitChunk(c -> true));
        // Counted before stop, since stop saves one SoundLog record on another thread; the loop
        // below waits up to 5 s for it.
        int logs = CloudServer.objects("SoundLog").size();
        assertTrue(frame.stop());
        awaitMixerEnd();
        for (int i = 0; i < 100 && CloudServer.objects("SoundLog").size() == logs; i++) {
            Thread.sleep(50);
        }
        assertEquals(logs + 1, CloudServer.objects("SoundLog").size());
        assertFalse(played.isEmpty());
        assertArrayEquals(MIC, played.get(0));
        assertFalse("stop when not running", frame.stop());
    }

    @Test
    public void aacOutputGoesThroughEncoderToCallbackAndAacChunks() throws Exception {
        List<byte[]> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.add(bytes));
        frame.setOutputFormat(VSAudioFrame.OUTPUT_FORMAT_AAC);
        frame.setPlayWhileEncoding(false);
        assertNull(frame.getAACChunk());

        frame.start();
        // The host's encoder passes its 512-byte input buffers through unchanged.
        byte[] encoded = awaitChunk(c -> true);
        // Mixer's encode splits the 4096-byte chunk over these buffers, so the first AAC chunk is
        // MIC's first 512 bytes.
        assertEquals(512, encoded.length);
        assertArrayEquals(java.util.Arrays.copyOf(MIC, 512), encoded);
        frame.stop();
        awaitMixerEnd();
        // The same chunk also waits in the AAC queue, which outlives the mixer thread.
        assertArrayEquals(encoded, frame.getAACChunk());
        while (frame.getAACChunk() != null) {
            // drains what is left
        }
        assertNull(frame.getAACChunk());
        assertTrue("nothing plays unless play-while-encoding is set", played.isEmpty());
    }

    @Test
    public void mp3AccompanyDecodesIntoPcmCacheWithProgressAndCompletion() throws Exception {
        byte[] song = constantPcm(20000, 1234);
        File mp3 = folder.newFile("a.mp3");
        Files.write(mp3.toPath(), song);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(mp3.getPath()),
                MediaFormat.createAudioFormat("audio/mpeg", 44100, 2), song);
        HandlerThread thread = new HandlerThread("progress");
        thread.start();
        List<Integer> progress = new CopyOnWriteArrayList<>();
        frame.setmHandler(new Handler(thread.getLooper(), msg ->
                msg.what == VSAudioFrame.DECODER_MSG_TAG && progress.add(msg.getData().getInt("progress"))));
        BlockingQueue<byte[]> completed = new LinkedBlockingQueue<>();
        CountDownLatch progressed = new CountDownLatch(1);

        // The listener reads the cache file as soon as decoding completes.
        frame.setMP3Accompany(mp3.getPath(), folder.getRoot().getPath(), () -> {
            try {
                // Reading inside the listener shows the cache is complete by the time it is
                // called.
                completed.add(Files.readAllBytes(Paths.get(frame.getPCMAccompanyPath())));
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        });
        frame.setProgressDialog(null, progressed::countDown);

        // The track's decoder passes samples through, so the cache must equal the input byte for
        // byte.
        assertArrayEquals(song, completed.poll(5, TimeUnit.SECONDS));
        assertTrue(progressed.await(5, TimeUnit.SECONDS));
        assertTrue(frame.getPCMAccompanyPath().endsWith(".pcm"));
        assertFalse(progress.isEmpty());
        thread.quitSafely();

        try {
            // A missing file is refused at once, before any decoding starts.
            frame.setMP3Accompany(new File(folder.getRoot(), "missing.mp3").getPath(),
                    folder.getRoot().getPath(), null);
            fail("a missing file is refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void accompanyIsMixedInClippedThenSilentAfterItsEnd() throws Exception {
        feedMicrophone(constantPcm(2, 30000));
        // The checks come in order: no path, then a missing file, then no running mixer;
        // stopAccompany with nothing started returns without error.
        assertEquals(VSAudioFrame.HAS_NOT_SET_ACCOMPANY, frame.startAccompany());
        frame.setPCMAccompanyPath(new File(folder.getRoot(), "none.pcm").getPath());
        assertEquals(VSAudioFrame.ACCOMPANY_FILE_NOT_FOUND, frame.startAccompany());
        // One chunk of accompaniment: its first half adds 1000, its second half would overflow.
        File pcm = folder.newFile("acc.pcm");
        // Exactly one mixer chunk: 1024 samples of 1000 then 1024 of 10000.
        ByteBuffer acc = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        acc.put(constantPcm(1024, 1000)).put(constantPcm(1024, 10000));
        Files.write(pcm.toPath(), acc.array());
        frame.setPCMAccompanyPath(pcm.getPath());
        assertEquals(VSAudioFrame.MIXER_NOT_FOUND, frame.startAccompany());
        frame.stopAccompany();

        frame.start();
        // Waiting for a first chunk makes sure the mixer is running before the accompaniment
        // starts.
        awaitChunk(c -> true);
        assertEquals(VSAudioFrame.START_ACCOMPANY_SUCCESS, frame.startAccompany());
        // Skips chunks mixed before the accompaniment began.
        short[] mixed = samples(awaitChunk(c -> samples(c)[0] != 30000));
        // 30000 plus 1000 gives 31000; plus 10000 would be 40000, clipped to 32767 for the second
        // half.
        assertEquals(31000, mixed[0]);
        assertEquals(31000, mixed[1023]);
        assertEquals(Short.MAX_VALUE, mixed[1024]);
        assertEquals(Short.MAX_VALUE, mixed[2047]);
        // The next chunk finds the file at its end, so nothing is added and all 2048 samples stay
        // 30000.
        assertArrayEquals(constantPcm(2048, 30000), chunks.poll(5, TimeUnit.SECONDS));
        frame.stopAccompany();
    }

    @Test
    public void soundEffectsAndPitchChangeTheSound() throws Exception {
        // Without a running mixer the effect switches report MIXER_NOT_FOUND.
        assertEquals(VSAudioFrame.MIXER_NOT_FOUND, frame.openSoundEffects());
        assertEquals(VSAudioFrame.MIXER_NOT_FOUND, frame.closeSoundEffects());
        frame.start();
        assertArrayEquals(MIC, awaitChunk(c -> true));

        assertEquals(VSAudioFrame.SOUNDEFFECTS_SET_SUCCESS, frame.openSoundEffects());
        // Waits for the echo to change a chunk.
        awaitChunk(c -> !java.util.Arrays.equals(MIC, c));
        assertEquals(VSAudioFrame.SOUNDEFFECTS_SET_SUCCESS, frame.closeSoundEffects());
        awaitChunk(c -> java.util.Arrays.equals(MIC, c));

        // An octave up reads each frame twice as fast, round the chunk: frame i is frame 2i.
        frame.setMixerPitch(12);
        short[] in = samples(MIC);
        short[] up = samples(awaitChunk(c -> !java.util.Arrays.equals(MIC, c)));
        assertEquals(in.length, up.length);
        for (int i = 0; i < up.length / 2; i++) {
            // up[2 * i] is the left channel of frame i, so frame 600 reads frame 176, sample
            // in[352]; ratio 2 lands on whole frames, so no blending occurs.
            assertEquals(in[(2 * i % 1024) * 2], up[2 * i]);
        }
        frame.setMixerPitch(0);
        // Tone 0 skips the shift, so chunks match the microphone again.
        awaitChunk(c -> java.util.Arrays.equals(MIC, c));
    }
}
