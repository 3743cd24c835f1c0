package ai.hij.speechhd.utiles;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a 16-bit mono PCM file in the background through AudioTrack. One instance at a time: it
 * keeps the frequency it was made at until setFrequency.
 */
public class Player {

    private static Player mPlayer;

    private int mFrequency;
    private volatile AudioTrack mAudioTrack;

    protected Player(int frequency) {
        mFrequency = frequency;
    }

    public static synchronized Player getInstance(int frequency) {
        if (mPlayer == null) {
            mPlayer = new Player(frequency);
        }
        return mPlayer;
    }

    public void setFrequency(int frequency) {
        mFrequency = frequency;
    }

    public void postPlay(final String name) {
        new Thread() {
            @Override
            public void run() {
                try {
                    play(open(name));
                } catch (IOException e) {
                    Log.e("Player", "cannot play " + name, e);
                }
            }
        }.start();
    }

    /** The sound to play: here a file by its path. */
    protected InputStream open(String name) throws IOException {
        return new FileInputStream(name);
    }

    /** Plays the stream to its end, or until release, then closes it. */
    private void play(InputStream in) throws IOException {
        int bufferSize = AudioTrack.getMinBufferSize(mFrequency, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, mFrequency,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                AudioTrack.MODE_STREAM);
        synchronized (this) {
            stop();
            mAudioTrack = track;
        }
        track.play();
        byte[] buffer = new byte[bufferSize];
        int count;
        try {
            while (mAudioTrack == track && (count = in.read(buffer)) > 0) {
                track.write(buffer, 0, count);
            }
        } finally {
            in.close();
            synchronized (this) {
                if (mAudioTrack == track) {
                    stop();
                }
            }
        }
    }

    private void stop() {
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /** Stops and frees the player; the next getInstance makes a new one. */
    public void release() {
        synchronized (Player.class) {
            if (mPlayer == this) {
                mPlayer = null;
            }
        }
        synchronized (this) {
            stop();
        }
    }
}
