/*
 * Pairs an audio byte buffer with the number of its bytes to use, so one frame can travel through
 * RecordInQueue2.
 */
package cf.midea.bean;

public class Frame {
    private byte[] mFrame;
    private int mLen;

    public byte[] getmFrame() {
        return mFrame;
    }

    public void setmFrame(byte[] mFrame) {
        this.mFrame = mFrame;
    }

    public int getmLen() {
        return mLen;
    }

    public void setmLen(int mLen) {
        this.mLen = mLen;
    }
}
