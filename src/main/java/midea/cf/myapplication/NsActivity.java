/*
 * Runs a noise-suppression test screen. One button starts an NsTest and another posts a PCM file
 * to Player2. Record starts RecordThread2 and FileThread together; stop asks both to exit and
 * releases RecordInQueue2. A checkbox copies its state into the static flag isNs. onDestroy
 * releases both players and exits the last NsTest.
 */
package midea.cf.myapplication;

import ai.hij.speechhd.R;
import ai.hij.speechhd.utiles.Player;
import ai.hij.speechhd.utiles.Player2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.branoro.bb8.test.NsTest;
import com.branoro.bb8.test.record_ns.FileThread;
import com.branoro.bb8.test.record_ns.RecordInQueue2;
import com.branoro.bb8.test.record_ns.RecordThread2;

public class NsActivity extends Activity implements View.OnClickListener {
    /**
     * It is public and static, so it can be read without a reference to this activity; it starts
     * true until the checkbox is clicked.
     */
    public static boolean isNs = true;
    private Button btn1, btn2, rec, stop;
    Player player;
    Player2 player2;
    RecordThread2 recordThread;
    FileThread fileThread;
    private CheckBox mChk;
    NsTest nsTest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ns);

        btn1 = findViewById(R.id.b1Id);
        btn1.setOnClickListener(this);
        btn2 = findViewById(R.id.b2Id);
        btn2.setOnClickListener(this);
        rec = findViewById(R.id.recId);
        rec.setOnClickListener(this);
        stop = findViewById(R.id.stopId);
        stop.setOnClickListener(this);

        mChk = findViewById(R.id.chkId);
        mChk.setOnClickListener(this);

        player = Player.getInstance(16000);
        // Player2 is taken here with 32000, unlike the 16000 used on the intercom screen.
        player2 = Player2.getInstance(32000);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.b1Id:
                // Each press creates a new NsTest; only the latest one is kept, so only that one
                // is exited in onDestroy.
                nsTest = new NsTest(3);
                nsTest.start();
                break;
            case R.id.b2Id:
                player2.postPlay("lhydd_1C_16bit_32K.pcm");
                break;
            case R.id.recId:
                // Both threads are assigned together, so the null check on recordThread alone in
                // stop also covers fileThread.
                recordThread = new RecordThread2();
                fileThread = new FileThread();
                recordThread.start();
                fileThread.start();
                break;
            case R.id.stopId:
                if (recordThread != null) {
                    recordThread.exit();
                    fileThread.exit();
                    // wakes FileThread where it waits for a frame
                    RecordInQueue2.getInstance().release();
                }
                break;
            case R.id.chkId:
                // A CompoundButton toggles itself before the click listener runs, so isChecked
                // already reports the new state.
                isNs = mChk.isChecked();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        player.release();
        player2.release();
        if (nsTest != null) {
            nsTest.exit();
        }
        super.onDestroy();
    }

}
