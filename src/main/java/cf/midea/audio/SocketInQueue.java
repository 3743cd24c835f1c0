/*
 * Single shared bounded FIFO for audio bytes received over the socket, filled by the socket
 * threads and drained by PlayThread. Access is serialized on the queue object with wait/notify,
 * and a producer blocks once 100 frames are held.
 */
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

    public static synchronized SocketInQueue getInstance() {
        if(mSocketInQueue == null) {
            mSocketInQueue = new SocketInQueue();
        }
        return mSocketInQueue;
    }

    /**
     * Returns null if woken from an empty wait without a frame, such as after release(); callers
     * must tolerate null.
     */
    public Frame getFrame() {
        Frame frame = null;
        synchronized(this) {
            if(mBuffer.size() == 0) {
                try {
                    wait();
                }catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if(mSocketInQueue != null && mBuffer.size() != 0) {
                frame = mBuffer.get(0);
                mBuffer.remove(0);
                notify();
            }
        }
        return frame;
    }

    public void putFrame(Frame frame) {
        synchronized(this) {
            // A single wait, not a loop: after waking, the frame is added even if the queue is
            // still full.
            if(mBuffer.size() >= MAX_SIZE) {
                try {
                    wait();
                }catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mBuffer.add(frame);
            if(mSocketInQueue != null) {
                notify();
            }
        }
    }

    public void release() {
        synchronized(this) {
            mBuffer.clear();
            notify();
        }
        mSocketInQueue = null;
    }

}
