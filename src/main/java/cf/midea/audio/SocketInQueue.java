package cf.midea.audio;

import cf.midea.bean.Frame;

import java.util.LinkedList;

public class SocketInQueue {

    private static SocketInQueue mSocketInQueue = null;
    private int MAX_SIZE = 100;
    private LinkedList<Frame> mBuffer = null;

    private SocketInQueue() {
        mBuffer = new LinkedList<>();
    }

    public static SocketInQueue getInstance() {
        if(mSocketInQueue == null) {
            mSocketInQueue = new SocketInQueue();
        }
        return mSocketInQueue;
    }

    public Frame getFrame() {
        Frame frame = null;
        synchronized(mSocketInQueue) {
            if(mBuffer.size() == 0) {
                try {
                    mSocketInQueue.wait();
                }catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if(mSocketInQueue != null && mBuffer.size() != 0) {
                frame = mBuffer.get(0);
                mBuffer.remove(0);
                mSocketInQueue.notify();
            }
        }
        return frame;
    }

    public void putFrame(Frame frame) {
        synchronized(mSocketInQueue) {
            if(mBuffer.size() >= MAX_SIZE) {
                try {
                    mSocketInQueue.wait();
                }catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mBuffer.add(frame);
            if(mSocketInQueue != null) {
                mSocketInQueue.notify();
            }
        }
    }

    public void release() {
        synchronized(mSocketInQueue) {
            mBuffer.clear();
            mSocketInQueue.notify();
        }
        mSocketInQueue = null;
    }

}
