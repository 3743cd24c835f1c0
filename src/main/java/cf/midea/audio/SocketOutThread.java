/*
 * Sends recorded audio: repeatedly takes frames from RecordInQueue and writes each one's valid
 * bytes to the socket stream until exit() or a write error.
 */
package cf.midea.audio;

import android.util.Log;

import cf.midea.bean.Frame;

import java.io.IOException;
import java.io.OutputStream;

public class SocketOutThread extends Thread {


    private volatile boolean mThreadSwitch = true;
    private OutputStream mOutputStream = null;


    public SocketOutThread(OutputStream outputStream) {
        mOutputStream = outputStream;
    }


    @Override
    public void run() {
        while(mThreadSwitch) {
            Frame frame = RecordInQueue.getInstance().getFrame();
            // A null frame means the wait ended empty; the loop rechecks the flag.
            if(frame == null) continue;
            byte[] buff = frame.getmFrame();
            try {
                mOutputStream.write(buff, 0, frame.getmLen());
            }catch(IOException e) {
                Log.e("sot", "err=" + e.toString());
                // The stream is left open; the owning socket thread closes it.
                break;
            }
        }
    }

    public void exit() {
        mThreadSwitch = false;
    }

}
