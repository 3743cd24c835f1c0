/*
 * Wraps one SpeechRecognizer and one TextToSpeech, both made in onCreate and freed in onDestroy,
 * and turns the recogniser's callbacks into IStatus messages for the handler given to
 * setUiHandele. The recogniser switches between two jobs: startTest feeds it queued audio through
 * a pipe to spot the wake word, and startRecog listens for a command with the recogniser's default
 * input. mCommand decides which job a callback belongs to. mWokenUp records that a command came
 * after a wake-up, so that a silent end can stop the wake-up as well. mWakeupListener is only
 * created in setUiHandele.
 */
package ai.hij.speechhd.service;

import ai.hij.speechhd.IStatus;
import ai.hij.speechhd.R;
import ai.hij.speechhd.inputstream.InFileStream;
import ai.hij.speechhd.wakeup.IWakeupListener;
import ai.hij.speechhd.wakeup.WakeupListener;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The main screen's speech service: command recognition, speech output, and the wake-up, which
 * recognises the audio that RecordThread queues. Android's own SpeechRecognizer and TextToSpeech
 * do the work.
 */
public class BaiduSDKService extends Service implements IStatus {

    private static final String TAG = "BaiduSDKService";

    private final IBinder mBinder = new BaiduSDKServiceBinder();
    private Handler mUiHandler;
    private SpeechRecognizer mRecognizer;
    private TextToSpeech mTts;
    private IWakeupListener mWakeupListener;
    /** A command recognition runs. */
    private boolean mCommand;
    /** The wake word started the command recognition. */
    private boolean mWokenUp;

    public class BaiduSDKServiceBinder extends Binder {
        public BaiduSDKService getService() {
            return BaiduSDKService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        mRecognizer.setRecognitionListener(new Listener());
        mTts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                Log.i(TAG, "speech output ready: " + status);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mRecognizer.destroy();
        mTts.shutdown();
        super.onDestroy();
    }

    /**
     * Command messages and wake-up events both go to this handler; a later call redirects both.
     */
    public void setUiHandele(Handler handler) {
        mUiHandler = handler;
        mWakeupListener = new WakeupListener(handler);
    }

    public void startRecog() {
        // Set before listening, so this run's ready and partial callbacks reach the handler and
        // startTest does nothing until the command ends.
        mCommand = true;
        listen(recognizerIntent());
    }

    public void cancelRecog() {
        // With both flags cleared, a callback that still arrives after cancel goes down the
        // wake-up branch instead of ending a command.
        mCommand = false;
        mWokenUp = false;
        mRecognizer.cancel();
    }

    public void speak(String text) {
        // QUEUE_FLUSH drops any speech still queued; the text doubles as the utterance id.
        mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, text);
    }

    /** Recognises the next 3 s that RecordThread queued, listening for the wake word. */
    public void startTest() {
        if (mCommand) {
            return;
        }
        try {
            // pipe[0] is the read end handed to the recogniser and pipe[1] the write end that the
            // thread fills; closing the write stream ends the recogniser's input.
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            final OutputStream audio = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);
            new Thread() {
                @Override
                public void run() {
                    // InFileStream's constructor waits for the next queued frame, so it runs on
                    // this thread and not the caller's; a null frame gives an empty stream and the
                    // pipe closes at once.
                    try (InputStream in = new InFileStream(); OutputStream out = audio) {
                        // 3200 bytes are 100 ms of 16 kHz mono 16-bit audio: 16000 × 2 × 0.1.
                        byte[] buffer = new byte[3200];
                        for (int count; (count = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, count);
                        }
                    } catch (IOException e) {
                        Log.w(TAG, "wake-up audio", e);
                    }
                }
            }.start();
            Intent intent = recognizerIntent();
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pipe[0]);
            // These extras match the format InFileStream describes, so the recogniser reads the
            // piped bytes at the right rate.
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1);
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16000);
            listen(intent);
        } catch (IOException e) {
            // A pipe that cannot be made is reported like a recogniser error, as
            // STATUS_WAKEUP_ERROR with the exception's text.
            mWakeupListener.onError(SpeechRecognizer.ERROR_AUDIO, e.toString(), null);
        }
    }

    private Intent recognizerIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        return intent;
    }

    /** One recogniser serves both the wake-up and the commands: what it is doing gives way. */
    private void listen(Intent intent) {
        // Cancelling first ends any running session, so startRecog can cut a wake-up pass short.
        mRecognizer.cancel();
        mRecognizer.startListening(intent);
    }

    private void send(int what, String text) {
        // Messages are dropped until setUiHandele has given a handler.
        if (mUiHandler != null) {
            mUiHandler.obtainMessage(what, text).sendToTarget();
        }
    }

    /**
     * Ends a command: STATUS_FINISHED with its text, else STATUS_NONE; a wake-up that heard
     * nothing more stops.
     */
    private void endCommand(String text, String error) {
        // Read before the flags are cleared, because the check below needs the value this run
        // started with.
        boolean wokenUp = mWokenUp;
        mCommand = false;
        mWokenUp = false;
        // An empty string counts as no result, like null: a result of "" sends STATUS_NONE with an
        // empty error.
        if (text != null && text.length() > 0) {
            send(STATUS_FINISHED, text);
            return;
        }
        send(STATUS_NONE, error);
        // Only a silent end of a woken-up command stops the wake-up: error is "" when it comes
        // from onResults and for no-match or timeout, while any other error just reports
        // STATUS_NONE.
        if (wokenUp && error.length() == 0) {
            mWakeupListener.onStop();
        }
    }

    private static String best(Bundle results) {
        ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Only the first alternative is used; a missing or empty list gives null.
        return texts == null || texts.isEmpty() ? null : texts.get(0);
    }

    private class Listener implements RecognitionListener {

        @Override
        public void onReadyForSpeech(Bundle params) {
            // Ready and partial callbacks of a wake-up pass are ignored; only a command's reach
            // the screen.
            if (mCommand) {
                send(STATUS_READY, null);
            }
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            if (mCommand) {
                send(STATUS_SPEAKING, best(partialResults));
            }
        }

        @Override
        public void onResults(Bundle results) {
            String text = best(results);
            if (mCommand) {
                endCommand(text, "");
            } else if (text != null && text.contains(getString(R.string.wake_word))) {
                mWokenUp = true;
                mWakeupListener.onSuccess(text, null);
            }
        }

        @Override
        public void onError(int error) {
            // No match and speech timeout mean nothing was heard: a command then ends with an
            // empty STATUS_NONE, and a wake-up pass ends without a message.
            boolean nothingHeard = error == SpeechRecognizer.ERROR_NO_MATCH
                    || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT;
            String text = getString(R.string.recog_error, error);
            if (mCommand) {
                endCommand(null, nothingHeard ? "" : text);
            } else if (!nothingHeard) {
                mWakeupListener.onError(error, text, null);
            }
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
