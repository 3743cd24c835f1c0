/*
 * Consumer half of the record_ns pipeline. It takes frames that RecordThread2 puts in
 * RecordInQueue2 and runs native NS on them while NsActivity.isNs is set. It then appends them to
 * a temporary PCM file on external storage. The NS instance is created at 16000 Hz with mode 3
 * before anything else. Once exit stops the loop, the file is closed and Player is asked to play
 * it at 16000 Hz.
 */
package com.branoro.bb8.test.record_ns;

import ai.hij.speechhd.utiles.NsUtile;
import ai.hij.speechhd.utiles.Player;

import android.os.Environment;
import android.util.Log;

import cf.midea.bean.Frame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import midea.cf.myapplication.NsActivity;

public class FileThread extends Thread {

    private volatile boolean mThreadSwitch = true;

    private OutputStream mOutputStream;

    File recordingFile;


    @Override
    public void run() {
        NsUtile.native_getNSInstance(16000, 3);
        File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        Log.i("cf",path.getAbsolutePath());
        try {
            recordingFile = File.createTempFile("recording", ".pcm", path);
            mOutputStream = new FileOutputStream(recordingFile);
        } catch (IOException e) {
            Log.e("cf", "create file on SD card err " + e.toString());
            // Without an output file nothing can be written, so the thread returns before taking
            // any frame from the queue.
            return;
        }
        while (mThreadSwitch) {
            Log.i("sot", "getting");
            // This blocks while the queue is empty, so a cleared mThreadSwitch is noticed only
            // after getFrame returns. A new frame or RecordInQueue2.release must wake the thread.
            // A null result just repeats the loop.
            Frame f = RecordInQueue2.getInstance().getFrame();
            if (f != null) {
                byte[] buff = f.getmFrame();
                int size = f.getmLen();
                // isNs is read for each frame, so toggling it mid-recording turns processing on or
                // off from the next frame.
                if(NsActivity.isNs){
                    // 160 samples fill exactly the 320-byte frames that RecordThread2 queues.
                    short[] sdata = new short[160];
                    ByteBuffer.wrap(buff)
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .asShortBuffer()
                            .get(sdata);
                    short[] out = new short[160];
                    out = NsUtile.native_doNs(sdata, 160, out);
                    if (out != null) {
                        ByteBuffer.wrap(buff)
                                .order(ByteOrder.LITTLE_ENDIAN)
                                .asShortBuffer()
                                .put(out);

                    }else{
                        // If native_doNs fails, the frame is dropped entirely instead of being
                        // written unprocessed.
                        continue;
                    }
                }
                try {
                    // size comes from the frame, and RecordThread2 sets it to 320 for every frame.
                    mOutputStream.write(buff, 0, size);
                    Log.i("sot", "sent");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.i("sot","cheng "+ recordingFile.getAbsolutePath());
        try {
            mOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Player.getInstance(16000).setFrequency(16000);
        Player.getInstance(16000).postPlay(recordingFile.getAbsolutePath());
    }


    public void exit() {
        mThreadSwitch = false;
    }




}
