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
    private boolean mThreadSwitch = false;
    private String ip;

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
                SocketOutThread mSocketOutThread = new SocketOutThread(serverOut);
                mSocketOutThread.start();
                mThreadSwitch = true;
                while(mThreadSwitch && client.isConnected()) {
                    byte[] buff = new byte[SocketServerThread.mBuffSize];
                    int len = serverIs.read(buff);
                    if(len > 0) {
                        Frame frame = new Frame();
                        frame.setmFrame(buff);
                        frame.setmLen(len);
                        SocketInQueue.getInstance().putFrame(frame);
                    }
                }
                mSocketOutThread.exit();
                serverOut.close();
                serverIs.close();
                client.close();
            }
        }catch(IOException e) {
            Log.i("sct", "e=" + e.toString());
        }

    }

    public void exit() {
        mThreadSwitch = false;
    }
}
