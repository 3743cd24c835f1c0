/*
 * Producer half of the record_ns pipeline. It reads 16 kHz mono 16-bit microphone audio in
 * 320-byte (10 ms) frames and puts each one in RecordInQueue2 as a Frame for FileThread. An AECM
 * instance is created after the recorder opens and destroyed after the recorder is released, but
 * no frame passes through it here.
 */
package com.branoro.bb8.test.record_ns;

import ai.hij.speechhd.utiles.AecmUtile;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import cf.midea.bean.Frame;

public class RecordThread2 extends Thread {

    private volatile boolean mThreadSwitch = true;

    private AudioRecord audioRecord;

    private int recBufSize;

    private static final int frequency = 16000;

    private static final int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;

    private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

    @Override
    public void run() {
        openAudioRecord();
        Log.i("rt", "trying to get aecm");
        AecmUtile.native_getAECMInstance();
        Log.i("rt"," aecm getted ");
        while (mThreadSwitch) {
            byte[] frame = new byte[320];
            // Each frame is queued with length 320 whatever the read returns. While 100 frames are
            // queued, putFrame blocks this loop, so exit is noticed only after the consumer frees
            // space.
            audioRecord.read(frame, 0, 320);
            Frame f = new Frame();
            f.setmFrame(frame);
            f.setmLen(320);
            RecordInQueue2.getInstance().putFrame(f);
        }
        Log.i("rt", "exit");

        audioRecord.stop();
        audioRecord.release();
        AecmUtile.native_destroyAECMInstance();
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
