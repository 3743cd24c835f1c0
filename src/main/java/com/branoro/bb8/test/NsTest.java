/*
 * Runs native NS processing offline on a worker thread over a bundled PCM asset. The instance is
 * created at 32000 Hz with the mode given to the constructor. Each 640-byte chunk is decoded into
 * 320 little-endian samples, processed by native_doNs, encoded back into the same array and
 * appended to a temporary file on external storage. After the loop, Player is asked to play the
 * file at 32000 Hz and the native instance is destroyed; the IOException path destroys it too.
 */
package com.branoro.bb8.test;

import ai.hij.speechhd.utiles.NsUtile;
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

public class NsTest extends Thread {

    /**
     * It is volatile, so an exit call from another thread is seen by the loop. Calling exit before
     * start skips every chunk, but the empty file is still created and played.
     */
    private volatile boolean mThreadSwitch = true;

    private OutputStream mOutputStream;
    private AssetManager mAssetManager;

    File recordingFile;

    /**
     * This is passed as the second argument to native_getNSInstance. The only constructor replaces
     * the initial 3.
     */
    private int mode = 3;


    public NsTest(int mod){
        this.mode = mod;
    }
    @Override
    public void run() {
        NsUtile.native_getNSInstance(32000, mode);

        File recordingsPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath());

        mAssetManager = AWEApplication.getInstance().getAssets();

        try {
            // createTempFile adds a unique part to the name, so separate runs do not overwrite
            // each other's output.
            recordingFile = File.createTempFile("nstest", ".pcm", recordingsPath);
            mOutputStream = new FileOutputStream(recordingFile);

            DataInputStream dis = new DataInputStream(mAssetManager.open("lhydd_1C_16bit_32K.pcm"));
            // 640 bytes hold 320 16-bit samples, which is 10 ms at 32000 Hz.
            byte[] data = new byte[640];
            while (mThreadSwitch && dis.available() > 0) {

                int readcount;
                readcount = dis.read(data, 0, 640);
                // Any positive count is processed as a full 320-sample frame, and only the bytes
                // read are written. Only end of data or an error leaves the loop.
                if (readcount > 0) {
                    short[] sdata = new short[320];
                    ByteBuffer.wrap(data)
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .asShortBuffer()
                            .get(sdata);
                    short[] out = new short[320];
                    out = NsUtile.native_doNs(sdata, 320, out);
                    // When native_doNs returns null, nothing is written for that chunk, so the
                    // output omits it rather than keeping the unprocessed audio.
                    if (out != null) {
                        ByteBuffer.wrap(data)
                                .order(ByteOrder.LITTLE_ENDIAN)
                                .asShortBuffer()
                                .put(out);
                        mOutputStream.write(data, 0, readcount);
                    }
                } else {
                    break;
                }
            }
            Player.getInstance(32000).setFrequency(32000);
            Player.getInstance(32000).postPlay(recordingFile.getAbsolutePath());
            NsUtile.native_destroyNSInstance();
            mOutputStream.close();
            dis.close();
        } catch (IOException e) {
            NsUtile.native_destroyNSInstance();
            e.printStackTrace();
        }
    }


    public void exit() {
        mThreadSwitch = false;
    }

}
