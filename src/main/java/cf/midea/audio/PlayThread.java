/*
 * Plays remote audio: frames pulled from SocketInQueue go to an 8 kHz mono 16-bit streaming
 * AudioTrack, and when SocketServerThread.mAecmSwitch is set each frame is first handed to the
 * echo canceller as the far-end reference. The track is opened at the start of run. Once exit()
 * clears the flag and the pending getFrame returns, the loop ends, the track is stopped and
 * released, and the AECM instance is destroyed.
 */
package cf.midea.audio;

import ai.hij.speechhd.utiles.AecmUtile;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import cf.midea.bean.Frame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PlayThread extends Thread{

    private volatile boolean mThreadSwitch = true;
    private AudioTrack audioTrack;
    private int playBufSize ;
    private static final int frequency = 8000;  //audio frequency in Hertz
    private static final int channelConfiguration = AudioFormat.CHANNEL_OUT_MONO;
    private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;  //audio format


    @Override
    public void run() {
        openAudioTrack();
        while (mThreadSwitch) {
            Frame frame = SocketInQueue.getInstance().getFrame();
            if (frame != null) {
                //把他作为远端参考信号，咬着后绑定回声消除模式
                if (SocketServerThread.mAecmSwitch) {
                    // 160 samples are 320 bytes, the frame array size the socket threads allocate;
                    // a shorter array would make get() throw BufferUnderflowException.
                    short[] tmpIn = new short[160];
                    ByteBuffer.wrap(frame.getmFrame()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(tmpIn);
                    AecmUtile.native_setFarend(tmpIn, tmpIn.length);
                }
                audioTrack.write(frame.getmFrame(), 0, frame.getmLen());
            }
        }
        audioTrack.stop();
        audioTrack.release();
        AecmUtile.native_destroyAECMInstance();
    }

    private void openAudioTrack(){
        playBufSize = AudioTrack.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
        audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                frequency,
                channelConfiguration,
                audioEncoding,
                playBufSize,
                AudioTrack.MODE_STREAM);
        audioTrack.setVolume(1F);
        audioTrack.play();
    }

    public void exit() {
        mThreadSwitch = false;
    }
}
