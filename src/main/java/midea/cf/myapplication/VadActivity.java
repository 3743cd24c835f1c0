/*
 * Runs a voice activity detection test screen. Start builds a VadTest with the mode typed into the
 * text field, registers this activity as its listener and starts it. Stop and onDestroy exit it
 * and clear the field. The test reports results through onVad, which shows a speaking or silent
 * message on the UI thread.
 */
package midea.cf.myapplication;

import ai.hij.speechhd.R;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.branoro.bb8.test.VadTest;

public class VadActivity extends Activity implements View.OnClickListener, VadTest.OnVadListener {
    private EditText mode;
    private Button start, stop;
    private TextView txt;
    private VadTest vadTest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vad);
        mode = findViewById(R.id.modeId);

        start = findViewById(R.id.startId);
        start.setOnClickListener(this);
        stop = findViewById(R.id.stopId);
        stop.setOnClickListener(this);

        txt = findViewById(R.id.textId);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.startId:
                vadTest = new VadTest();
                // parseInt throws NumberFormatException on empty or non-numeric text, so the test
                // is never started; the text "2", for example, gives mode 2.
                vadTest.setOnVadListener(this, Integer.parseInt(mode.getText().toString()));
                vadTest.start();
                break;
            case R.id.stopId:
                if (vadTest != null) {
                    vadTest.exit();
                    // Clearing the field means a second stop press, or onDestroy after stop, finds
                    // null and does nothing.
                    vadTest = null;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onVad(final int val) {
        // runOnUiThread runs the block at once when called on the UI thread, or posts it
        // otherwise, so the TextView is only touched from the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the value 1 shows the speaking message; every other value shows the silent
                // message.
                if (val == 1) {
                    txt.setText("检测到有人说话");
                } else {
                    txt.setText("静音中...");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (vadTest != null) {
            vadTest.exit();
            vadTest = null;
        }
        super.onDestroy();
    }
}
