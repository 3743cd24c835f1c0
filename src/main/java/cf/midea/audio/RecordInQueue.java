/*
 * Single shared bounded FIFO that carries echo-cancelled recording blocks from RecordThread to
 * SocketOutThread. Producer and consumer synchronize on the queue object and use wait/notify, with
 * up to 100 frames buffered.
 */
package cf.midea.audio;

import cf.midea.bean.Frame;

import java.util.LinkedList;

public class RecordInQueue {
    private static RecordInQueue mRecordInQueue = null;
    private int MAX_SIZE = 100;
    private LinkedList<Frame> mBuffer = null;

    private RecordInQueue() {
        mBuffer = new LinkedList<>();
    }

    public static synchronized RecordInQueue getInstance() {
        if(mRecordInQueue == null) {
            mRecordInQueue = new RecordInQueue();
        }
        return mRecordInQueue;
    }

    /**
     * Waits once if empty; when woken with nothing queued, by release or an interrupt, it returns
     * null.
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
            // After release() nulls the static reference, this instance hands out no frames.
            if(mRecordInQueue != null && mBuffer.size() != 0) {
                frame = mBuffer.get(0);
                mBuffer.remove(0);
                notify();
            }
        }
        return frame;
    }

    /**
     * Blocks once when 100 frames are queued, then adds without checking the size again.
     */
    public void putFrame(Frame frame) {
        synchronized(this) {
            if(mBuffer.size() >= MAX_SIZE) {
                try {
                    wait();
                }catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mBuffer.add(frame);
            if(mRecordInQueue != null) {
                notify();
            }
        }
    }

    public void release() {
        synchronized(this) {
            mBuffer.clear();
            notify();
        }
        mRecordInQueue = null;
    }



}
