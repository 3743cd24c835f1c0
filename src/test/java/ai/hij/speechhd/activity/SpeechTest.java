/*
 * Exercises the assistant's recognition flow through Robolectric's shadow SpeechRecognizer. A
 * button press starts a command recognition, the test fires the recognizer's callbacks by hand,
 * and then it checks the text shown, the page opened, the error spoken or toasted, and both ways
 * of cancelling. The wake-up test reads the audio the app hands the recognizer as a file
 * descriptor; an audio-source extra on the recognizer intent marks wake-up listening, and its
 * absence marks a command. Each test starts from a fresh screen, a released recording queue and an
 * empty started-activity list.
 */
package ai.hij.speechhd.activity;

import static ai.hij.speechhd.Launch.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.hij.speechhd.Launch;
import ai.hij.speechhd.R;
import ai.hij.speechhd.utils.Utils;

import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.TextView;

import cf.midea.audio.RecordInQueue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Voice commands, cancelling them, and the wake-up from the microphone. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

    private ActivityController<ActivityWakeUpRecog> controller;
    private ActivityWakeUpRecog screen;
    private TextView input;

    @Before
    public void setUp() {
        // Set before Launch.microphone(), so the level is in place when the microphone is
        // prepared; the wake-up test needs the queued audio to be loud.
        Launch.micLevel = 8000;
        Launch.microphone();
        // Drops any recording left from an earlier test before the screen starts.
        RecordInQueue.getInstance().release();
        controller = Launch.wakeUpRecog();
        screen = controller.get();
        input = screen.findViewById(R.id.input_text);
        // Cleared after launch, so getNextStartedActivity later sees only what the test triggers.
        shadowOf(screen).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        RecordInQueue.getInstance().release();
    }

    /**
     * Looks up the newest recognizer on every call instead of keeping one, so each trigger reaches
     * whichever recognizer the app started last.
     */
    private static ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /**
     * Builds the bundle that onResults and onPartialResults receive: the candidates in the order
     * given, under RESULTS_RECOGNITION.
     */
    private static Bundle results(String... texts) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return bundle;
    }

    /**
     * A command recognition has no audio-source extra, which this helper asserts; the ready
     * callback is then fired so the screen switches to its speaking state.
     */
    private void startListening() {
        screen.findViewById(R.id.btn_start).performClick();
        assertNull(recognizer().getLastRecognizerIntent().getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE));
        recognizer().triggerOnReadyForSpeech(new Bundle());
        Launch.idle();
    }

    /**
     * Also false before any recognizer has been started, because the intent is then null.
     */
    private static boolean wakeUpListening() {
        Intent intent = recognizer().getLastRecognizerIntent();
        return intent != null && intent.hasExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE);
    }

    @Test
    public void commandShowsWhatIsHeardAndOpensItsPageOrAsksAgain() {
        startListening();
        assertEquals(screen.getString(R.string.speaking), input.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view).getVisibility());
        recognizer().triggerOnPartialResults(results("我想看"));
        Launch.idle();
        assertEquals("我想看", input.getText().toString());
        // Of the two candidates only the first is used: both kinds of comma are dropped, and the
        // result becomes the key the web page opens.
        recognizer().triggerOnResults(results("我想看，电影,直播", "我想看"));
        Launch.idle();
        assertEquals("我想看电影直播", Utils.mKey);
        assertEquals(WebViewActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        controller.pause().resume(); // back from the web page

        startListening();
        // No match resets the prompt text and speaks a retry message instead of opening anything.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        Launch.idle();
        assertEquals(screen.getString(R.string.call_tips), input.getText().toString());
        assertEquals(screen.getString(R.string.no_text), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        controller.pause().resume();
        startListening();
        // Other errors, such as a network error, show a toast that carries the error code.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        Launch.idle();
        assertEquals(screen.getString(R.string.recog_error, SpeechRecognizer.ERROR_NETWORK), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backdropOrCancelBroadcastCancelsAndRestoresTheRestLayout() {
        startListening();
        // Clicking the dimmed backdrop cancels, hides it and restores the resting layout.
        screen.findViewById(R.id.view).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.view).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wakeup_layout).getVisibility());
        assertEquals(screen.getString(R.string.call_tips), input.getText().toString());
        startListening();
        // A package-scoped cancel_recog broadcast has the same effect as the backdrop click.
        screen.sendBroadcast(new Intent("cancel_recog").setPackage(screen.getPackageName()));
        Launch.idle();
        assertEquals(View.GONE, screen.findViewById(R.id.view).getVisibility());
        recognizer().triggerOnResults(results("我想看电影")); // a late result of the cancelled recognition
        Launch.idle();
        // Nothing started shows that a cancelled recognition's late results are ignored.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void wakeWordInTheQueuedMicrophoneAudioStartsACommand() throws Exception {
        // Wake-up listening starts without any button press, so the test waits for it rather than
        // checking once.
        await(SpeechTest::wakeUpListening);
        ParcelFileDescriptor audio = recognizer().getLastRecognizerIntent()
                .getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE);
        byte[] heard;
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(audio)) {
            heard = in.readAllBytes();
        }
        // 16000 samples a second times 2 bytes times 3 s gives 96000 bytes.
        assertEquals(96000, heard.length); // 3 s at 16 kHz
        int loud = 0;
        for (int i = 0; i < heard.length; i += 2) {
            // Each sample is little-endian 16-bit: the low byte is masked to unsigned and the high
            // byte is shifted with its sign. The loop visits 48000 samples, so the check below
            // needs more than 24000 of them, over half, above 1000 in magnitude.
            loud += Math.abs((short) ((heard[i] & 0xFF) | heard[i + 1] << 8)) > 1000 ? 1 : 0;
        }
        assertTrue(loud > heard.length / 4); // the microphone's tone, most of the time

        // A phrase other than the wake word leaves wake-up listening running.
        recognizer().triggerOnResults(results("今天天气怎么样"));
        Launch.idle();
        assertTrue(wakeUpListening());
        // An audio error shows the error toast; wake-up listening then starts again, which is
        // awaited below.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_AUDIO);
        Launch.idle();
        assertEquals(screen.getString(R.string.recog_error, SpeechRecognizer.ERROR_AUDIO), ShadowToast.getTextOfLatestToast());

        await(SpeechTest::wakeUpListening);
        // The wake word switches to a command recognition, which has no audio-source extra.
        recognizer().triggerOnResults(results("你好小嗨"));
        Launch.idle();
        assertFalse(wakeUpListening());
        // A speech timeout during that command shows the wake-up exit text.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        Launch.idle();
        assertEquals(screen.getString(R.string.wake_up_exit), input.getText().toString());
    }
}
