package ai.hij.speechhd.inputstream;

import android.content.Context;

import cf.midea.audio.RecordInQueue;
import cf.midea.bean.Frame;

import java.io.ByteArrayInputStream;

/**
 * The audio that RecordThread queued in RecordInQueue (3 s, echo-cancelled, 16 kHz mono 16-bit),
 * as a stream for the wake-up recognition. Taking the next frame waits until one is queued.
 */
public class InFileStream extends ByteArrayInputStream {

    private static Context context;

    public static void setContext(Context context) {
        InFileStream.context = context;
    }

    public InFileStream() {
        this(RecordInQueue.getInstance().getFrame());
    }

    private InFileStream(Frame frame) {
        super(frame == null ? new byte[0] : frame.getmFrame(), 0, frame == null ? 0 : frame.getmLen());
    }
}
