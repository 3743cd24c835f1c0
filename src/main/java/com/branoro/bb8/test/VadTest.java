/*
 * Captures 16 kHz mono 16-bit microphone audio on a worker thread and classifies each frame with
 * native_doVad, handing every result to the registered listener. setOnVadListener must be called
 * before start, because run reads the mode once to create the native instance. exit ends the loop
 * after the current frame. The native instance is then destroyed and the recorder stopped and
 * released.
 */
package com.branoro.bb8.test;

import ai.hij.speechhd.utiles.VadUtile;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VadTest extends Thread {

    private volatile boolean mThreadSwitch = true;

    private AudioRecord audioRecord;

    private int recBufSize;

    private OnVadListener onVadListener;

    private int mode;

    private static final int frequency = 16000;

    private static final int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;

    private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

    public interface OnVadListener {
        public void onVad(int result);
    }

    /**
     * The listener is checked again for every frame, but the mode matters only until run has
     * created the native instance.
     */
    public void setOnVadListener(OnVadListener listener, int mod) {
        this.onVadListener = listener;
        this.mode = mod;
    }

    @Override
    public void run() {
        openAudioRecord();
        VadUtile.native_getVADInstance(mode);

        while (mThreadSwitch) {
            // 320 bytes are 160 samples, or 10 ms at 16000 Hz. The read count is not used, so
            // after a short read the tail of the new array stays zero.
            byte[] frame = new byte[320];
            audioRecord.read(frame, 0, 320);
            short[] vad_data = new short[160];
            ByteBuffer.wrap(frame)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .asShortBuffer()
                    .get(vad_data);
            int ret = VadUtile.native_doVad(frequency, vad_data, 160);
            if (onVadListener != null) {
                // The listener runs on this recording thread once per frame, so a slow listener
                // delays the next read.
                onVadListener.onVad(ret);
            }
        }
        Log.i("rt", "exit");
        VadUtile.native_destroyVADInstance();
        audioRecord.stop();
        audioRecord.release();
    }

    private void openAudioRecord() {
        recBufSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, audioEncoding, recBufSize);
        audioRecord.startRecording();
    }

    public void exit() {
        mThreadSwitch = false;
    }

}
