/*
 * Drives an audio intercom test screen. Listen starts a socket server thread and connect starts a
 * socket client thread toward the typed address; either one then starts a record thread and a play
 * thread. Stop asks every running thread to exit and releases the two shared queues. Other buttons
 * post PCM files to the two player singletons or start an AecmTest, and a checkbox writes a static
 * switch on SocketServerThread. The screen also shows the phone's own Wi‑Fi address, so the peer's
 * user knows what to type.
 */
package midea.cf.myapplication;

import ai.hij.speechhd.R;
import ai.hij.speechhd.utiles.Player;
import ai.hij.speechhd.utiles.Player2;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cf.midea.audio.PlayThread;
import cf.midea.audio.RecordInQueue;
import cf.midea.audio.RecordThread;
import cf.midea.audio.SocketClientThread;
import cf.midea.audio.SocketInQueue;
import cf.midea.audio.SocketServerThread;

import com.branoro.bb8.test.AecmTest;
import com.branoro.bb8.test.record_ns.FileThread;

public class AecActivity extends Activity implements View.OnClickListener {

    public static int delay = 10;
    private Button p1, p2, p3, aecm;
    private Button mBtnConnect, mBtnStop, mBtnLiten;
    /**
     * The socket and audio thread fields stay null until their button is pressed; stop checks each
     * one for null before calling exit.
     */
    SocketServerThread socketServerThread;
    SocketClientThread socketClientThread;
    private EditText mEditToIp;
    private TextView mTxtIp;
    private CheckBox mChk;
    RecordThread recordThread;
    PlayThread playThread;
    FileThread fileThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aec);
        mBtnConnect = findViewById(R.id.btnConnectId);
        mBtnConnect.setOnClickListener(this);
        mBtnStop = findViewById(R.id.btnStopId);
        mBtnStop.setOnClickListener(this);
        mBtnLiten = findViewById(R.id.btnListenId);
        mBtnLiten.setOnClickListener(this);

        p1 = findViewById(R.id.playId1);
        p1.setOnClickListener(this);
        p2 = findViewById(R.id.playId2);
        p2.setOnClickListener(this);
        p3 = findViewById(R.id.playId3);
        p3.setOnClickListener(this);

        aecm = findViewById(R.id.aecmId);
        aecm.setOnClickListener(this);


        mTxtIp = findViewById(R.id.txtSelfIpId);
        mTxtIp.setText(getPhoneIp());
        mEditToIp = findViewById(R.id.editToIpId);
        mChk = findViewById(R.id.chkAecmId);
        // The checkbox writes a static field, so the setting is in place even before any server
        // thread exists.
        mChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SocketServerThread.mAecmSwitch = isChecked;
            }
        });


        // Both players are obtained here before any play button can use them, and onDestroy
        // releases them.
        Player.getInstance(16000);
        Player2.getInstance(16000);
        requestPermissions();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnListenId:
                socketServerThread = new SocketServerThread();
                socketServerThread.start();
                startIntercom();
                break;
            case R.id.btnConnectId:
                // The typed text is passed as it is, with no check that it is an address.
                socketClientThread = new SocketClientThread(mEditToIp.getText().toString());
                socketClientThread.start();
                startIntercom();
                break;
            case R.id.btnStopId:
                if (socketServerThread != null) {
                    socketServerThread.exit();
                }
                if (socketClientThread != null) {
                    socketClientThread.exit();
                }
                if (recordThread != null) {
                    // recordThread and playThread are only ever set together in startIntercom, so
                    // when one is non-null the other is too.
                    recordThread.exit();
                    playThread.exit();
                }
                // wake the threads that wait on a queue
                RecordInQueue.getInstance().release();
                SocketInQueue.getInstance().release();
                break;
            case R.id.aecmId:
                new AecmTest().start();
                break;
            case R.id.playId1:
                Player2.getInstance(16000).postPlay("sample_5603765_channel_left.pcm");
                break;
            case R.id.playId2:
                Player2.getInstance(16000).postPlay("sample_5603766_channel_right.pcm");
                break;
            case R.id.playId3:
                // This file sits on external storage, which is why onCreate requests the storage
                // permissions.
                Player.getInstance(16000).postPlay(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/android_audio_record_stereo/temp.pam");
                break;
        }
    }

    /** The intercom's sound: the echo-cancelled microphone goes out, what comes in plays. */
    private void startIntercom() {
        // The handler is bound to the main looper, so anything the record thread posts through it
        // runs on the UI thread.
        recordThread = new RecordThread(new Handler(Looper.getMainLooper()));
        recordThread.start();
        playThread = new PlayThread();
        playThread.start();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissions() {
        try {
            // Below Android M, permissions are granted at install, so nothing is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int checkStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Storage write and the microphone are checked; while either is missing, the
                // whole list is requested.
                if (checkStoragePermission != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.LOCATION_HARDWARE,
                            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_SETTINGS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.READ_CONTACTS}, 16);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private String getPhoneIp() {
        String ip = null;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // When Wi‑Fi is off, the method returns null, which the TextView shows as empty text.
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiinfo = wifiManager.getConnectionInfo();
            ip = intIP2StringIP(wifiinfo.getIpAddress());
        }
        return ip;
    }

    // The int holds the address with its first octet in the lowest byte
    public static String intIP2StringIP(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF)
                + "." + (ip >> 24 & 0xFF);
    }

    @Override
    protected void onDestroy() {
        // Calls release on each player singleton before the superclass teardown.
        Player.getInstance(0).release();
        Player2.getInstance(0).release();
        super.onDestroy();
    }
}
