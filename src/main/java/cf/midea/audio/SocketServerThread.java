/*
 * Server side of the audio link: listens on mPort, accepts one client, starts a SocketOutThread
 * for outgoing recorded frames and queues incoming bytes on SocketInQueue until exit(), end of
 * stream or an I/O error. Afterwards it stops the sender and closes the streams, the listening
 * socket and the client socket, so a new connection needs a new thread.
 */
package cf.midea.audio;

import android.util.Log;

import cf.midea.bean.Frame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketServerThread extends Thread{


    /**
     * 320 bytes is 160 16-bit samples, 20 ms at PlayThread's 8 kHz, matching its 160-short far-end
     * buffer.
     */
    public static int mBuffSize = 320;
    /**
     * Read by PlayThread to decide whether played frames feed the echo canceller.
     */
    public static boolean mAecmSwitch = true;
    public static int mPort = 7777;

    private volatile boolean mThreadSwitch = true;
    private ServerSocket serverSocket;
    private Socket client;
    private OutputStream clientOut;
    private InputStream clientIs;
    private SocketOutThread mSocketOutThread;


    @Override
    public void run() {
        try {
            serverSocket = new ServerSocket(mPort);
            // Blocks until a client connects; exit() has no effect before that.
            client = serverSocket.accept();
            Log.i("sst", "accepted=" + client.isConnected());
            clientOut = client.getOutputStream();
            clientIs = client.getInputStream();
            mSocketOutThread = new SocketOutThread(clientOut);
            mSocketOutThread.start();
            while(client.isConnected() && mThreadSwitch) {
                byte[] buff = new byte[mBuffSize];
                int len = clientIs.read(buff);
                if(len != -1) {
                    Frame frame = new Frame();
                    frame.setmFrame(buff);
                    frame.setmLen(len);
                    SocketInQueue.getInstance().putFrame(frame);
                } else {
                    break;
                }
            }
            mSocketOutThread.exit();
            clientOut.close();
            clientIs.close();
            serverSocket.close();
            client.close();
        }catch(IOException e) {
            Log.i("sst", "e=" + e.toString());
            if (mSocketOutThread != null) {
                mSocketOutThread.exit();
            }
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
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
