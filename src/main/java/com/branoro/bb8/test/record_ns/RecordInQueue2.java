/*
 * A process-wide bounded FIFO of Frame objects, shared by RecordThread2 as producer and FileThread
 * as consumer. The instance's monitor coordinates them: getFrame waits while the list is empty,
 * putFrame waits while 100 frames are queued, and each side calls notify after changing the list.
 * release empties the list, wakes one waiter and drops the singleton, so the next getInstance
 * builds a new queue.
 */
package com.branoro.bb8.test.record_ns;

import cf.midea.bean.Frame;

import java.util.LinkedList;

public class RecordInQueue2 {
    private static RecordInQueue2 mRecordInQueue;
    private LinkedList<Frame> mBuffer;

    private int MAX_SIZE = 100;

    private RecordInQueue2() {
        mBuffer = new LinkedList<Frame>();
    }

    public static synchronized RecordInQueue2 getInstance() {
        if (mRecordInQueue == null) {
            mRecordInQueue = new RecordInQueue2();
        }
        return mRecordInQueue;
    }

    public Frame getFrame() {
        synchronized (this) {
            if (mBuffer.size() == 0) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            // After waking, the list can still be empty, for example after release cleared it or
            // the wait was interrupted. In that case null is returned instead of reading from an
            // empty list.
            if (mRecordInQueue == null || mBuffer.size() == 0) {
                return null;
            }

            Frame frame = mBuffer.get(0);
            mBuffer.remove(0);
            notify();
            return frame;
        }
    }

    public void putFrame(Frame frame) {
        synchronized (this) {
            if (mBuffer.size() >= MAX_SIZE) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            mBuffer.add(frame);
            if (mRecordInQueue != null) {
                notify();
            }
        }
    }

    public void release() {
        synchronized (this) {
            mBuffer.clear();
            notify();
        }
        // This is cleared outside the lock, so a thread still holding the old object keeps using
        // it.
        mRecordInQueue = null;
    }

}
