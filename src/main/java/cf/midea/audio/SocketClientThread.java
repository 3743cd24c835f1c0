/*
 * Client side of the audio link: connects to the given address on SocketServerThread.mPort, starts
 * a SocketOutThread that sends recorded frames, and turns incoming bytes into Frames of up to
 * mBuffSize bytes on SocketInQueue. Reading stops on exit(), end of stream or an I/O error, after
 * which the sender is told to stop and the socket is closed.
 */
package cf.midea.audio;

import android.util.Log;

import cf.midea.bean.Frame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SocketClientThread extends Thread{

    private Socket client;
    private OutputStream serverOut;
    private InputStream serverIs;
    private boolean isServer = true;
    private volatile boolean mThreadSwitch = true;
    private String ip;
    private SocketOutThread mSocketOutThread;

    public SocketClientThread(String _ip) {
        ip = _ip;
    }

    @Override
    public void run() {
        isServer = false;
        connection(ip);
    }

    private void connection(String ip) {
        try {
            client = new Socket(ip,SocketServerThread.mPort);
            Log.i("sct", "0");
            if(client.isConnected()) {
                Log.i("sct", "1");
                serverOut = client.getOutputStream();
                serverIs = client.getInputStream();
                mSocketOutThread = new SocketOutThread(serverOut);
                mSocketOutThread.start();
                while(mThreadSwitch && client.isConnected()) {
                    // A fresh array per read, because each queued Frame keeps a reference to its
                    // buffer.
                    byte[] buff = new byte[SocketServerThread.mBuffSize];
                    int len = serverIs.read(buff);
                    if(len > 0) {
                        Frame frame = new Frame();
                        frame.setmFrame(buff);
                        frame.setmLen(len);
                        SocketInQueue.getInstance().putFrame(frame);
                    } else {
                        // A return of -1 means the server closed the stream.
                        break;
                    }
                }
                // exit() only clears the sender's flag; it may stay blocked in
                // RecordInQueue.getFrame until a frame arrives.
                mSocketOutThread.exit();
                serverOut.close();
                serverIs.close();
                client.close();
            }
        }catch(IOException e) {
            Log.i("sct", "e=" + e.toString());
            if (mSocketOutThread != null) {
                mSocketOutThread.exit();
            }
            try {
                if (client != null) {
                    client.close();
                }
            } catch (IOException ignored) {
            }
        }

    }

    public void exit() {
        mThreadSwitch = false;
    }
}
