/*
 * Drives the app's native echo-cancellation, noise-suppression and voice-activity functions
 * directly, with audio built in the test: sine tones, seeded Gaussian noise and a delayed, halved
 * copy of a far end. Each module is used as create an instance, feed fixed-size frames in order,
 * then destroy it. The checks compare signal energy before and after processing, or look at the
 * flags returned. Fixed seeds make every run feed the same samples.
 */
package ai.hij.speechhd.utiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * WebRTC's processing through the app's native library, on audio made here. Robolectric runs it,
 * so that the library is loaded by the class loader of the app's classes.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeProcessingTest {

    @BeforeClass
    public static void load() {
        // Loaded once for the class, before any native method below is called.
        System.loadLibrary("aecm_vad_ns");
    }

    /**
     * A 440 Hz sine; at 16 kHz one period is about 36.4 samples. Amplitudes up to 10000 are used,
     * below the short limit of 32767.
     */
    static short[] tone(int samples, int rate, double amplitude) {
        short[] tone = new short[samples];
        for (int i = 0; i < samples; i++) {
            tone[i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / rate));
        }
        return tone;
    }

    static short[] noise(int samples, double amplitude, long seed) {
        Random random = new Random(seed);
        short[] noise = new short[samples];
        for (int i = 0; i < samples; i++) {
            noise[i] = (short) (amplitude * random.nextGaussian());
        }
        return noise;
    }

    /**
     * Sum of squares over [from, to), kept in a double: one full-scale sample squared is about
     * 1.07e9, so a few such samples would overflow an int.
     */
    static double energy(short[] samples, int from, int to) {
        double energy = 0;
        for (int i = from; i < to; i++) {
            energy += (double) samples[i] * samples[i];
        }
        return energy;
    }

    @Test
    public void echoCancellationLowersTheEchoOfTheFarEnd() {
        // 300 frames of 160 samples make 48000 samples, 3 s at 16 kHz.
        int frames = 300;
        short[] far = noise(160 * frames, 3000, 1);
        for (int i = 0; i < far.length; i++) {
            // i / 4000 changes every 4000 samples (0.25 s): even blocks keep the full noise, and
            // odd blocks are cut to one twentieth.
            far[i] = (short) ((i / 4000) % 2 == 0 ? far[i] : far[i] / 20); // in bursts, like speech
        }
        short[] near = new short[far.length];
        // 640 samples at 16 kHz is 40 ms; the first 640 near samples stay zero.
        for (int i = 640; i < near.length; i++) {
            near[i] = (short) (far[i - 640] / 2); // 40 ms later, at half the level
        }
        short[] out = new short[near.length];
        AecmUtile.native_getAECMInstance();
        for (int f = 0; f < frames; f++) {
            // Each far-end frame is given before the near frame it echoes into.
            AecmUtile.native_setFarend(Arrays.copyOfRange(far, f * 160, f * 160 + 160), 160);
            short[] frame = new short[160];
            // The call fills and returns the output array passed in; its last argument, 40, equals
            // the 40 ms lag built into near.
            assertSame(frame, AecmUtile.native_doAecm(Arrays.copyOfRange(near, f * 160, f * 160 + 160), 160, frame, 40));
            System.arraycopy(frame, 0, out, f * 160, 160);
        }
        AecmUtile.native_destroyAECMInstance();
        // Only the last 16000 samples, one second, are checked, and the echo energy there must
        // fall below a tenth of the input's.
        int lastSecond = out.length - 16000;
        assertTrue(energy(out, lastSecond, out.length) < energy(near, lastSecond, near.length) / 10);
    }

    @Test
    public void noiseSuppressionChangesNoisyFramesAt16And32KiloHertzKeepingTheirLength() {
        for (int rate : new int[] {16000, 32000}) {
            // Frames of 10 ms: 160 samples at 16 kHz and 320 at 32 kHz; 100 frames make 1 s.
            int frame = rate / 100;
            short[] noisy = noise(frame * 100, 1000, 2);
            short[] tone = tone(noisy.length, rate, 8000);
            for (int i = 0; i < noisy.length; i++) {
                noisy[i] += tone[i];
            }
            NsUtile.native_getNSInstance(rate, 3);
            short[] out = new short[noisy.length];
            for (int f = 0; f < 100; f++) {
                short[] in = Arrays.copyOfRange(noisy, f * frame, f * frame + frame);
                short[] result = NsUtile.native_doNs(in, frame, new short[frame]);
                assertEquals(frame, result.length);
                System.arraycopy(result, 0, out, f * frame, frame);
            }
            NsUtile.native_destroyNSInstance();
            // The last 20 frames, 200 ms, must differ from the input and carry less energy.
            int last = out.length - 20 * frame;
            assertFalse(Arrays.equals(Arrays.copyOfRange(noisy, last, noisy.length), Arrays.copyOfRange(out, last, out.length)));
            assertTrue(energy(out, last, out.length) < energy(noisy, last, noisy.length));
        }
    }

    @Test
    public void noiseSuppressionRefusesAFrameOfAnotherLengthOrWithoutInstance() {
        NsUtile.native_getNSInstance(32000, 3);
        // An instance made for 32 kHz returns null for a 160-sample frame; after destroy, even a
        // 320-sample frame returns null.
        assertNull(NsUtile.native_doNs(new short[160], 160, new short[160]));
        NsUtile.native_destroyNSInstance();
        assertNull(NsUtile.native_doNs(new short[320], 320, new short[320]));
    }

    @Test
    public void vadHearsAToneAndThenSilenceAndRefusesAnUnknownMode() {
        VadUtile.native_getVADInstance(3);
        short[] tone = tone(160, 16000, 10000);
        // The first tone frame is voiced and returns 1.
        assertEquals(1, VadUtile.native_doVad(16000, tone, 160));
        int last = 1;
        // Only the result after 100 silent frames is checked, which must be 0.
        for (int f = 0; f < 100; f++) {
            last = VadUtile.native_doVad(16000, new short[160], 160);
        }
        assertEquals(0, last);
        // An unsupported rate of 44100 returns -1, and so does an instance made with mode 7.
        assertEquals(-1, VadUtile.native_doVad(44100, tone, 160));
        VadUtile.native_getVADInstance(7);
        assertEquals(-1, VadUtile.native_doVad(16000, tone, 160));
        VadUtile.native_destroyVADInstance();
    }
}
