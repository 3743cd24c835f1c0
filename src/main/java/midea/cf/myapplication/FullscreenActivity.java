/*
 * A menu screen that loads the native library aecm_vad_ns once, when the class is first loaded.
 * Each of its three buttons opens one test screen: echo cancellation (AecActivity), voice activity
 * detection (VadActivity) or noise suppression (NsActivity).
 */
package midea.cf.myapplication;

import ai.hij.speechhd.R;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class FullscreenActivity extends Activity implements View.OnClickListener {
    private Button aec, vad, ns;

    static {
        System.loadLibrary("aecm_vad_ns");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);

        aec = findViewById(R.id.aecId);
        aec.setOnClickListener(this);
        vad = findViewById(R.id.vadId);
        vad.setOnClickListener(this);
        ns = findViewById(R.id.nsId);
        ns.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Ids other than the three buttons fall to default and are ignored.
        switch (v.getId()) {
            case R.id.aecId:
                startActivity(new Intent(this, AecActivity.class));
                break;
            case R.id.vadId:
                startActivity(new Intent(this, VadActivity.class));
                break;
            case R.id.nsId:
                startActivity(new Intent(this, NsActivity.class));
                break;
            default:
                break;
        }
    }

}
