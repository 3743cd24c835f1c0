/*
 * Keeps one overlay view, inflated once in onCreate, that the bound client shows and hides with
 * createFloat and removeFloat; mShown pairs the two calls, so the view is added at most once and
 * is removed only while it is attached. The button does not reach the recogniser itself: it
 * broadcasts start_recog within the app's package. The text shows whatever setInputText or
 * refreshLayout set last, and onDestroy takes the window down with the service.
 */
package ai.hij.speechhd.service;

import ai.hij.speechhd.R;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * The floating window over other apps: the spoken text and a button that starts a recognition.
 */
public class FloatWindowService extends Service {

    private final IBinder mBinder = new FloatWindowServiceBinder();
    private WindowManager mWindowManager;
    private View mFloatView;
    private TextView mInputText;
    private boolean mShown;

    public class FloatWindowServiceBinder extends Binder {
        public FloatWindowService getService() {
            return FloatWindowService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Inflated without a parent, because the window manager becomes its parent when the view
        // is added.
        mFloatView = LayoutInflater.from(this).inflate(R.layout.layout_float, null);
        mInputText = mFloatView.findViewById(R.id.float_text);
        mFloatView.findViewById(R.id.float_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBroadcast(new Intent("start_recog").setPackage(getPackageName()));
            }
        });
        refreshLayout();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        removeFloat();
        super.onDestroy();
    }

    public void createFloat() {
        if (!mShown) {
            // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission;
            // FLAG_NOT_FOCUSABLE leaves key input to the app underneath.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.END;
            mWindowManager.addView(mFloatView, params);
            mShown = true;
        }
    }

    public void removeFloat() {
        if (mShown) {
            mWindowManager.removeView(mFloatView);
            mShown = false;
        }
    }

    public void refreshLayout() {
        mInputText.setText(R.string.call_tips);
    }

    public void setInputText(String text) {
        mInputText.setText(text);
    }
}
