/*
 * Opens the audio tool screens from the menu as a user would and checks their output against files
 * and against what Robolectric's AudioTrack shadow receives. A speaker listener collects every
 * written buffer into one byte stream per sample rate, so a test can wait until the played length
 * matches a file and then compare the bytes. The intercom tests open loopback sockets on port 7777
 * and join the screen's threads to check that they end. setUp fixes the microphone level and
 * releases the two shared queues. tearDown removes the listener and pauses, stops and destroys
 * every screen the test opened.
 */
package midea.cf.myapplication;

import static ai.hij.speechhd.Launch.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.hij.speechhd.Launch;
import ai.hij.speechhd.R;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import cf.midea.audio.RecordInQueue;
import cf.midea.audio.SocketInQueue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The audio tool screens; Robolectric's audio is the microphone and the speaker. */
@RunWith(RobolectricTestRunner.class)
public class AudioToolsTest {

    /** What AudioTrack was given, by sample rate. */
    private final Map<Integer, ByteArrayOutputStream> played = new HashMap<>();
    /**
     * Holds every controller opened, menus included, so tearDown can finish them all.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Runs on whatever thread writes to the AudioTrack, so the map is updated under a lock on
     * played, the same lock played(int) takes when reading.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        synchronized (played) {
            played.computeIfAbsent(format.getSampleRate(), rate -> new ByteArrayOutputStream()).writeBytes(data);
        }
    };

    @Before
    public void setUp() {
        // Set before the microphone is prepared; the VAD test later lowers it to 0 to make the
        // microphone quiet.
        Launch.micLevel = 8000;
        Launch.microphone();
        ShadowAudioTrack.addAudioDataListener(speaker);
        RecordInQueue.getInstance().release();
        // Both queues are reached through getInstance and outlive a screen, so they are released
        // before each test.
        SocketInQueue.getInstance().release();
    }

    /** The user leaves every screen that the test opened. */
    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    /**
     * Returns a copy, or an empty array when nothing has been played at that rate, so the awaited
     * length checks start from 0 and never meet null.
     */
    private byte[] played(int rate) {
        synchronized (played) {
            ByteArrayOutputStream out = played.get(rate);
            return out == null ? new byte[0] : out.toByteArray();
        }
    }

    private static byte[] asset(String name) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    /** Opens a screen from the menu, as the user does. */
    private <T extends Activity> T open(int button, Class<T> activityClass) {
        // A menu is built for every open, and its started intent is passed on, so the screen
        // receives exactly the intent the button made.
        ActivityController<FullscreenActivity> menu = Robolectric.buildActivity(FullscreenActivity.class).setup();
        menu.get().findViewById(button).performClick();
        ActivityController<T> screen = Robolectric.buildActivity(activityClass,
                shadowOf(menu.get()).getNextStartedActivity()).setup();
        screens.add(screen);
        // Added after the screen, so tearDown finishes the screen before its menu.
        screens.add(menu);
        Launch.allow(screen.get());
        return screen.get();
    }

    /**
     * Returns the first file on external storage whose name starts with prefix, or null if none
     * does; listFiles gives no defined order when several match.
     */
    private static File storage(String prefix) {
        File[] files = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith(prefix));
        return files.length == 0 ? null : files[0];
    }

    @Test
    public void launcherShowsTheMenuAndOpensEachScreen() {
        ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
        screens.add(controller);
        Activity menu = controller.get();
        assertTrue(Launch.texts(menu.getWindow().getDecorView()).containsAll(List.of("回声消除", "语音检测", "降噪")));
        int[] buttons = {R.id.aecId, R.id.vadId, R.id.nsId};
        // Inside this method, this local array hides the screens field; the controller was already
        // added to the field above.
        Class<?>[] screens = {AecActivity.class, VadActivity.class, NsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(),
                    shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void vadShowsSpeechForAToneAndSilenceForQuiet() throws Exception {
        VadActivity vad = open(R.id.vadId, VadActivity.class);
        TextView text = vad.findViewById(R.id.textId);
        ((EditText) vad.findViewById(R.id.modeId)).setText("3");
        vad.findViewById(R.id.startId).performClick();
        // The text must first show speech for the loud microphone; after micLevel drops to 0, it
        // must turn to the silence text.
        await(() -> "检测到有人说话".contentEquals(text.getText()));
        Launch.micLevel = 0;
        await(() -> "静音中...".contentEquals(text.getText()));
        vad.findViewById(R.id.stopId).performClick();
    }

    @Test
    public void noiseSuppressionOfTheAssetWritesItAndPlaysItAt32KiloHertz() throws Exception {
        NsActivity ns = open(R.id.nsId, NsActivity.class);
        byte[] noisy = asset("lhydd_1C_16bit_32K.pcm");
        ns.findViewById(R.id.b1Id).performClick();
        // Waits up to 20 s for the processing thread, so the output file is complete before it is
        // read.
        ns.nsTest.join(20000);
        byte[] suppressed = Files.readAllBytes(storage("nstest").toPath());
        // Noise suppression keeps the length but must change the bytes.
        assertEquals(noisy.length, suppressed.length);
        assertFalse(java.util.Arrays.equals(noisy, suppressed));
        // Playback runs on its own, so the test waits until the whole file has reached the 32 kHz
        // stream and then compares bytes.
        await(() -> played(32000).length == suppressed.length);
        assertArrayEquals(suppressed, played(32000));
    }

    @Test
    public void unprocessedAssetPlaysAt32KiloHertz() throws Exception {
        NsActivity ns = open(R.id.nsId, NsActivity.class);
        byte[] noisy = asset("lhydd_1C_16bit_32K.pcm");
        ns.findViewById(R.id.b2Id).performClick();
        await(() -> played(32000).length == noisy.length);
        assertArrayEquals(noisy, played(32000));
    }

    @Test
    public void recordingWithNoiseSuppressionWritesAFileAndPlaysIt() throws Exception {
        NsActivity ns = open(R.id.nsId, NsActivity.class);
        // The checkbox toggles the static isNs; two clicks leave it on, so the recording runs with
        // suppression.
        ns.findViewById(R.id.chkId).performClick();
        assertFalse(NsActivity.isNs);
        ns.findViewById(R.id.chkId).performClick();
        assertTrue(NsActivity.isNs);
        ns.findViewById(R.id.recId).performClick();
        Thread.sleep(500);
        ns.findViewById(R.id.stopId).performClick();
        // Both threads are joined before the file is read, so it is complete.
        ns.fileThread.join(20000);
        ns.recordThread.join(20000);
        byte[] recorded = Files.readAllBytes(storage("recording").toPath());
        assertTrue(recorded.length > 0);
        await(() -> played(16000).length == recorded.length);
        assertArrayEquals(recorded, played(16000));
    }

    @Test
    public void echoCancellationOfTheBundledPairWritesALowerEchoAndPlaysIt() throws Exception {
        AecActivity aec = open(R.id.aecId, AecActivity.class);
        byte[] near = asset("sample_5603766_channel_right.pcm");
        // The cancelled output goes to a fixed path under external storage, read after playback
        // has delivered as many bytes as the near-end asset holds.
        aec.findViewById(R.id.aecmId).performClick();
        File out = new File(Environment.getExternalStorageDirectory(), "android_audio_record_stereo/temp.pam");
        await(() -> played(16000).length == near.length);
        byte[] cancelled = Files.readAllBytes(out.toPath());
        assertEquals(near.length, cancelled.length);
        assertArrayEquals(cancelled, played(16000));
        // the near end holds only the far end's echo for its first 0.5 s
        assertTrue(energy(cancelled, 16000) < energy(near, 16000) / 2);
    }

    /**
     * Sums the squares of the little-endian 16-bit samples in the first bytes bytes; 16000 bytes
     * are 8000 samples, 0.5 s at 16 kHz, which matches the check above.
     */
    private static double energy(byte[] pcm, int bytes) {
        double energy = 0;
        for (int i = 0; i < bytes; i += 2) {
            short s = (short) ((pcm[i] & 0xFF) | pcm[i + 1] << 8);
            energy += (double) s * s;
        }
        return energy;
    }

    @Test
    public void playButtonsPlayTheFarEndTheNearEndAndTheCancelledFile() throws Exception {
        AecActivity aec = open(R.id.aecId, AecActivity.class);
        byte[] far = asset("sample_5603765_channel_left.pcm");
        aec.findViewById(R.id.playId1).performClick();
        await(() -> played(16000).length == far.length);
        assertArrayEquals(far, played(16000));
        // Cleared between buttons, so each comparison sees only its own playback.
        played.clear();
        byte[] near = asset("sample_5603766_channel_right.pcm");
        aec.findViewById(R.id.playId2).performClick();
        await(() -> played(16000).length == near.length);
        assertArrayEquals(near, played(16000));
        played.clear();
        File out = new File(Environment.getExternalStorageDirectory(), "android_audio_record_stereo/temp.pam");
        out.getParentFile().mkdirs();
        // The test writes four known bytes itself, so the third button's playback does not depend
        // on a cancellation run.
        Files.write(out.toPath(), new byte[] {1, 2, 3, 4});
        aec.findViewById(R.id.playId3).performClick();
        await(() -> played(16000).length == 4);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, played(16000));
    }

    @Test
    public void intercomSendsTheMicrophoneAndPlaysWhatComesIn() throws Exception {
        AecActivity aec = open(R.id.aecId, AecActivity.class);
        byte[] voice = new byte[3200];
        for (int i = 0; i < voice.length; i++) {
            voice[i] = (byte) i;
        }
        // The peer listens on loopback port 7777 with a backlog of 1.
        try (ServerSocket peer = new ServerSocket(7777, 1, InetAddress.getLoopbackAddress())) {
            ((EditText) aec.findViewById(R.id.editToIpId)).setText(peer.getInetAddress().getHostAddress());
            aec.findViewById(R.id.btnConnectId).performClick();
            try (Socket phone = peer.accept()) {
                // With a 20 s timeout, a read that gets no data fails instead of hanging.
                phone.setSoTimeout(20000);
                OutputStream out = phone.getOutputStream();
                out.write(voice);
                out.flush();
                // readNBytes blocks until 96000 bytes arrive or the stream ends, so a shorter
                // array means the connection closed early.
                byte[] heard = phone.getInputStream().readNBytes(96000); // 3 s of the echo-cancelled microphone
                assertEquals(96000, heard.length);
                assertTrue(energy(heard, heard.length) > 0);
                // Incoming bytes are played at 8000 Hz, byte for byte.
                await(() -> played(8000).length == voice.length);
                assertArrayEquals(voice, played(8000));
                aec.findViewById(R.id.btnStopId).performClick();
                out.write(new byte[320]); // lets the reading thread see the stop
            }
        }
        aec.recordThread.join(20000);
        aec.playThread.join(20000);
        // Both threads must end once stop has been clicked and the socket closed.
        assertFalse(aec.recordThread.isAlive() || aec.playThread.isAlive());
    }

    @Test
    public void intercomStoppedAtOnceEndsItsThreads() throws Exception {
        AecActivity aec = open(R.id.aecId, AecActivity.class);
        ((EditText) aec.findViewById(R.id.editToIpId)).setText("127.0.0.1"); // nobody listens
        // Stop right after connect, with nobody listening, must still end both threads within 5 s.
        aec.findViewById(R.id.btnConnectId).performClick();
        aec.findViewById(R.id.btnStopId).performClick();
        aec.recordThread.join(5000);
        aec.playThread.join(5000);
        assertFalse(aec.recordThread.isAlive() || aec.playThread.isAlive());
    }

    @Test
    public void intercomEndsItsSocketAndFreesThePortWhenThePeerHangsUpOrResets() throws Exception {
        AecActivity aec = open(R.id.aecId, AecActivity.class);
        try (ServerSocket peer = new ServerSocket(7777, 1, InetAddress.getLoopbackAddress())) {
            ((EditText) aec.findViewById(R.id.editToIpId)).setText("127.0.0.1");
            aec.findViewById(R.id.btnConnectId).performClick();
            // The peer accepts and closes at once; the client thread must then end by itself.
            peer.accept().close();
            aec.socketClientThread.join(5000);
            assertFalse(aec.socketClientThread.isAlive());
        }
        // Two rounds: false closes normally, and true with a linger time of 0 makes close send a
        // reset.
        for (boolean reset : new boolean[] {false, true}) {
            aec.findViewById(R.id.btnStopId).performClick();
            aec.findViewById(R.id.btnListenId).performClick();
            Socket phone = null;
            // The server starts on a thread, so the connect is retried every 20 ms until it is
            // accepted.
            while (phone == null) {
                try {
                    phone = new Socket(InetAddress.getLoopbackAddress(), 7777);
                } catch (IOException notListeningYet) {
                    Thread.sleep(20);
                }
            }
            phone.setSoLinger(reset, 0);
            phone.close();
            aec.socketServerThread.join(5000);
            // Binding 7777 would throw if the screen still held the port, so success shows it was
            // released.
            new ServerSocket(7777).close(); // the port is free again
        }
        aec.findViewById(R.id.btnStopId).performClick();
    }

    @Test
    public void intercomAsksForTheMicrophoneWhenStorageIsAlreadyAllowed() {
        // With storage already granted, opening the screen must still request the microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AecActivity aec = open(R.id.aecId, AecActivity.class);
        assertTrue(List.of(shadowOf(aec).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void showsItsWifiAddress() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // setInetAddress is reached by reflection; the address bytes 10, 1, 2, 3 must show as
        // dotted text.
        ReflectionHelpers.callInstanceMethod(info, "setInetAddress",
                ClassParameter.from(InetAddress.class, InetAddress.getByAddress(new byte[] {10, 1, 2, 3})));
        shadowOf(wifi).setConnectionInfo(info);
        AecActivity aec = open(R.id.aecId, AecActivity.class);
        assertEquals("10.1.2.3", ((TextView) aec.findViewById(R.id.txtSelfIpId)).getText().toString());
    }
}
