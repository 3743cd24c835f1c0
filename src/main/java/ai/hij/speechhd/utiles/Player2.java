package ai.hij.speechhd.utiles;

import java.io.IOException;
import java.io.InputStream;

import midea.cf.myapplication.AWEApplication;

/**
 * Plays one of the app's assets (16-bit mono PCM) in the background, the way Player plays a file.
 */
public class Player2 extends Player {

    private static Player2 mPlayer2;

    private Player2(int frequency) {
        super(frequency);
    }

    public static synchronized Player2 getInstance(int frequency) {
        if (mPlayer2 == null) {
            mPlayer2 = new Player2(frequency);
        }
        return mPlayer2;
    }

    @Override
    protected InputStream open(String assetName) throws IOException {
        return AWEApplication.getInstance().getAssets().open(assetName);
    }

    @Override
    public void release() {
        synchronized (Player2.class) {
            if (mPlayer2 == this) {
                mPlayer2 = null;
            }
        }
        super.release();
    }
}
