/*
 * Captures stereo 16 kHz 16-bit microphone audio, treating the left channel as the echo
 * canceller's far-end reference and the right channel as the near-end signal to clean. Each
 * 640-byte read is split into two 320-byte channels, the right one is run through AECM with
 * AecActivity.delay, and the results are collected into 96000-byte blocks. Each full block becomes
 * a Frame on RecordInQueue and triggers message 9000 on the supplied Handler. run also creates
 * three header-prefixed PCM files on external storage and closes them when exit() ends the loop.
 */
package cf.midea.audio;

import ai.hij.speechhd.utiles.AecmUtile;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import cf.midea.bean.Frame;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import midea.cf.myapplication.AecActivity;

public class RecordThread extends Thread{

    /**
     * Cleared by exit(); checked once per 640-byte read, so the thread stops after the current
     * iteration.
     */
    private volatile boolean mThreadSwitch = true;
    private int bufferSize;                 //size of the internal buffer used for audio capture for the total audio record
    private AudioRecord audioRecord;
    private int framePeriod;
    private short nChannels = 2 ;
    //"stereo" = dual channel "mono" single channel
    private int sampleRate = 16000 ;					//audio polling frequency in Hz
    private short bSamples = 16; 					//16 Bits or 8Bit
    private int aChannels =  AudioFormat.CHANNEL_IN_STEREO;
    private int aSource =    MediaRecorder.AudioSource.MIC;
    private int aFormat =    AudioFormat.ENCODING_PCM_16BIT;

    private int recBufSize; //size of the internal buffer used for audio capture for an iteration
    // RandomAcessFiles to save the recorded samples
    private RandomAccessFile randomAccessWriterChannelLeft;
    private RandomAccessFile randomAccessWriterChannelRight;
    private RandomAccessFile randomAccessWriterTemp;


    private Handler mHandler = null;

    public RecordThread(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void run() {
        Log.e("test" , "RecordThread run");
        openAudioRecord();
        Log.e("test" , "trying to get aecm");
        // The AECM instance is created before the loop that feeds it; PlayThread destroys it when
        // it exits.
        AecmUtile.native_getAECMInstance();
        Log.e("test" , " aecm getted ");

        File root = null;
        String pathLeft =null,pathRight = null , pathTemp = null;
        // To save the data into a file

            root = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
            root = new File(root.getAbsolutePath() + "/android_audio_record_stereo");
            root.mkdirs();
            pathLeft = root.getAbsolutePath() + "/sample_" + SystemClock.uptimeMillis() + "_channel_left.pcm";
            pathRight = root.getAbsolutePath() + "/sample_" + SystemClock.uptimeMillis() + "_channel_right.pcm";
            pathTemp = root.getAbsolutePath() + "/temp_" + SystemClock.uptimeMillis() + "_temp.pcm";

        randomAccessWriterChannelLeft = prepareFile(pathLeft,randomAccessWriterChannelLeft);
        randomAccessWriterChannelRight = prepareFile(pathRight,randomAccessWriterChannelRight);
        randomAccessWriterTemp = prepareFile(pathTemp,randomAccessWriterTemp);

        // 96000 bytes: each pass adds 320 bytes of processed right channel, so a block fills after
        // 300 passes, about 3 seconds of 16 kHz mono 16-bit audio.
        byte[] temp = new byte[640*150];
        int countTmp = 0;
        while (mThreadSwitch) {
            byte[] recMixed = new byte[640];
            audioRecord.read(recMixed, 0, recMixed.length);

            byte[] leftChannel = new byte[recMixed.length/2];
            byte[] rightChannel = new byte[recMixed.length/2];

            // Input is interleaved L,R sample pairs of 4 bytes; for i = 2 the left gets bytes 4..5
            // and the right bytes 6..7, so stereo frame k lands at byte 2k of each channel, giving
            // 160 samples per channel.
            for(int i = 0; i < recMixed.length/2;i+=2){
                leftChannel[i] = recMixed[2*i];
                leftChannel[i+1] = recMixed[2*i+1];
                rightChannel[i] = recMixed[2*i+2];
                rightChannel[i+1] = recMixed[2*i+3];
            }

            //把Left作为远端参考信号且不输出，咬着后绑定回声消除模式
          {
                // Left samples are decoded little-endian into 160 shorts and registered as far-end
                // before the matching right samples are processed.
                short[] tmpIn = new short[160];
                ByteBuffer.wrap(leftChannel).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(tmpIn);
                AecmUtile.native_setFarend(tmpIn, tmpIn.length);
            }

            // do echo filt
            {
                short[] tmpIn = new short[160];
                short[] tmpOut = new short[160];
                ByteBuffer.wrap(rightChannel).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(tmpIn);
                // The returned array replaces tmpOut, then is written back over rightChannel in
                // the same little-endian order, so rightChannel now holds the cleaned samples.
                tmpOut =  AecmUtile.native_doAecm(tmpIn, tmpIn.length, tmpOut, AecActivity.delay);
                ByteBuffer.wrap(rightChannel).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(tmpOut);
            }

            System.arraycopy(rightChannel, 0, temp, countTmp, rightChannel.length);
            countTmp += rightChannel.length;
            // 96000 is a multiple of 320, so countTmp reaches exactly 96000 and the copy never
            // overruns.
            if(countTmp >= temp.length - 1) {
                Frame frame = new Frame();
                frame.setmFrame(temp);
                frame.setmLen(countTmp);
                RecordInQueue.getInstance().putFrame(frame);
                // A new array is needed because the queued Frame still references the old one.
                temp = new byte[640*150];
                countTmp =0;
                mHandler.sendEmptyMessage(9000);
                Log.e("test","mHandler.sendEmptyMessage(9000);");
            }
        }

        Log.e("test","exit");
        audioRecord.stop();
        audioRecord.release();

            try {
                if (randomAccessWriterChannelLeft != null) randomAccessWriterChannelLeft.close();
                if (randomAccessWriterChannelRight != null) randomAccessWriterChannelRight.close();
                if (randomAccessWriterTemp != null) randomAccessWriterTemp.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
    }

    private void openAudioRecord(){
        // Half a second of frames: 16000 * 500 / 1000 = 8000, giving bufferSize 8000 * 2 * 16 * 2
        // / 8 = 64000 bytes.
        framePeriod = sampleRate * 500 / 1000;
        // Create a new audioRecord Object to record the audio.
        bufferSize = framePeriod * 2 * bSamples * nChannels / 8;
        int bufferSize_ = AudioRecord.getMinBufferSize(
                sampleRate, aChannels,
                aFormat);
        Log.e("test" ,"Audiobuffer size is: " + bufferSize_);
        Log.e("test" ,"Calculated buffer size is: " + bufferSize);
        Log.e("test" ,"FramePeriod is: " + framePeriod);
        // If the platform minimum is larger it wins, and framePeriod is recomputed as bufferSize /
        // 8.
        if ( bufferSize < bufferSize_) {
            bufferSize = bufferSize_;
            framePeriod = bufferSize / (bSamples *  2 * nChannels / 8);
            Log.e("test" ,"Increased buffer size to " + bufferSize);
        }
        // Uses literals equal to the aSource, aChannels and aFormat fields, so editing those
        // fields alone leaves the recorder unchanged.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                sampleRate, AudioFormat.CHANNEL_IN_STEREO ,  AudioFormat.ENCODING_PCM_16BIT, bufferSize);


        audioRecord.startRecording();
    }

    /**
     * Writes a 44-byte WAV header for one 16-bit channel at sampleRate; returns the opened file,
     * or null after logging on any exception, ignoring the value passed in.
     */
    public RandomAccessFile prepareFile( String pathToFile , RandomAccessFile randomAccessFile){
        try {
            //SetUp output File (RandomAccessFile because of the writeBytes command)
            randomAccessFile = new RandomAccessFile(pathToFile, "rw");
            short nChannels_ = 1;
            // Set file length to 0, to prevent unexpected behavior in case the file already existed
            randomAccessFile.setLength(0);
            randomAccessFile.writeBytes("RIFF");
            randomAccessFile.writeInt(0); // Final file size not known yet, write 0

            randomAccessFile.writeBytes("WAVE");

            // Sub-chunk "fmt "
            randomAccessFile.writeBytes("fmt ");
            // RandomAccessFile writes big-endian, so each field is byte-reversed to get the
            // little-endian order WAV uses; here byte rate = 16000 * 16 * 1 / 8 = 32000 and block
            // align = 2.
            randomAccessFile.writeInt(Integer.reverseBytes(16)); // Chunk size: 4Byte
            randomAccessFile.writeShort(Short.reverseBytes((short) 1)); // AudioFormat: 2Byte
            randomAccessFile.writeShort(Short.reverseBytes(nChannels_)); // Number of channels: 2Byte
            randomAccessFile.writeInt(Integer.reverseBytes(sampleRate)); // Sample rate: 4Byte
            randomAccessFile.writeInt(Integer.reverseBytes(sampleRate * bSamples * nChannels_ / 8)); // Byte Rate ( 4Byte) Sample Rate * NumChannels * Bytes per sample (bsamples is in bit)
            randomAccessFile.writeShort(Short.reverseBytes((short)(nChannels_ * bSamples / 8))); // Block align
            randomAccessFile.writeShort(Short.reverseBytes(bSamples)); // Bits per sample 2Byte

            // Sub-chunk "data"
            randomAccessFile.writeBytes("data");
            randomAccessFile.writeInt(0); // Data chunk size not known yet, write 0

        } catch (Exception e) {

            Log.e("test" , e.getLocalizedMessage());
            randomAccessFile = null;
        }

        return randomAccessFile;
    }

    public void exit() {
        mThreadSwitch = false;
    }
}
