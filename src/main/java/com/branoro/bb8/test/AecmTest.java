/*
 * Runs native AECM processing offline on a worker thread over two bundled PCM assets. The
 * right-channel asset supplies each near frame and the left-channel asset each far frame. Each far
 * frame goes to native_setFarend, then the near frame goes to native_doAecm with
 * AecActivity.delay. Results are appended to a file on external storage, which Player is asked to
 * play at 8000 Hz. The native instance is created first in run and destroyed on both the normal
 * and the IOException path.
 */
package com.branoro.bb8.test;

import ai.hij.speechhd.utiles.AecmUtile;
import ai.hij.speechhd.utiles.Player;

import android.content.res.AssetManager;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import midea.cf.myapplication.AWEApplication;
import midea.cf.myapplication.AecActivity;

public class AecmTest extends Thread {

    /**
     * exit clears this to stop the loop after the current frame. run sets it true at its start, so
     * an exit called before run begins has no effect.
     */
    private boolean mThreadSwitch = false;

    private OutputStream mOutputStream;
    private AssetManager mAssetManager;

    File recordingFile;



    @Override
    public void run() {
        AecmUtile.native_getAECMInstance();

        mAssetManager = AWEApplication.getInstance().getAssets();

        mThreadSwitch = true;
        try {
            File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
            // The path is fixed and FileOutputStream truncates, so each run replaces the previous
            // output. mkdirs creates the folder on first use.
            recordingFile = new File(path.getAbsolutePath() + "/android_audio_record_stereo/temp" + ".pam");
            recordingFile.getParentFile().mkdirs();
            mOutputStream = new FileOutputStream(recordingFile);

            DataInputStream disnear = new DataInputStream(mAssetManager.open("sample_5603766_channel_right.pcm"));
            DataInputStream disfar = new DataInputStream(mAssetManager.open("sample_5603765_channel_left.pcm"));
           // 320 bytes are 160 little-endian 16-bit samples, the frame length passed to both
           // native calls. At the 8000 Hz used for playback, that is 20 ms of audio.
           byte[] near = new byte[320];
            byte[] far = new byte[320];
            while (mThreadSwitch && disnear.available() > 0) {

                int readcount;
                readcount = disnear.read(near, 0, 320);

                // A short read means the near asset ended mid-frame, so the loop stops instead of
                // passing a partial frame to the native code.
                if (readcount == 320) {
                    disfar.read(far,0,320);
                    short[] farend = new short[160];
                    //far
                    ByteBuffer.wrap(far)
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .asShortBuffer()
                            .get(farend);

                    AecmUtile.native_setFarend(farend, 160);

                    short[] aecTmpIn = new short[160];
                    short[] aecTmpOut = new short[160];
                    ByteBuffer.wrap(near)
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .asShortBuffer()
                            .get(aecTmpIn);
                    aecTmpOut = AecmUtile.native_doAecm(aecTmpIn, 160, aecTmpOut, AecActivity.delay);
                    // Writing the result back into the near array keeps the output in the same
                    // little-endian layout as the input.
                    ByteBuffer.wrap(near)
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .asShortBuffer()
                            .put(aecTmpOut);
                    mOutputStream.write(near, 0, 320);
                } else {
                    break;
                }
            }
            Player.getInstance(8000).postPlay(recordingFile.getAbsolutePath());
            AecmUtile.native_destroyAECMInstance();
            mOutputStream.close();
            disnear.close();
            disfar.close();
        } catch (IOException e) {
            // The native instance is also destroyed when reading or writing fails.
            AecmUtile.native_destroyAECMInstance();
                e.printStackTrace();
            }
    }


    public void exit() {
        mThreadSwitch = false;
    }

}
