package ai.hij.speechhd.activity;

import ai.hij.speechhd.R;
import ai.hij.speechhd.utils.Utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Shows the page of what was said: an address as it is, other text as a web search. The main
 * screen reaches the page that was created last through getInstance().
 */
public class WebViewActivity extends Activity {

    private static final String SEARCH = "https://www.baidu.com/s?wd=";

    /** Before any page is created, one without views: its calls change nothing. */
    private static WebViewActivity instance = new WebViewActivity();

    private WebView mWebView;
    private TextView mInputText;
    private View mSpeechLayout;

    public static WebViewActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        mWebView = findViewById(R.id.web_view);
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mInputText = findViewById(R.id.web_input_text);
        mSpeechLayout = findViewById(R.id.speech_layout);
        mSpeechLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBroadcast(new Intent("cancel_recog").setPackage(getPackageName()));
            }
        });
        instance = this;
        refreshLayout();
        load();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        load();
    }

    private void load() {
        String key = Utils.mKey == null ? "" : Utils.mKey;
        mWebView.loadUrl(URLUtil.isNetworkUrl(key) ? key : SEARCH + Uri.encode(key));
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendBroadcast(new Intent("hide_float").setPackage(getPackageName()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        sendBroadcast(new Intent("show_float").setPackage(getPackageName()));
    }

    public void setText(String text) {
        if (mInputText != null) {
            mInputText.setText(text);
        }
    }

    /** The listening state: the speech part shows. */
    public void setSpeechControlLayout() {
        if (mSpeechLayout != null) {
            mSpeechLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setWakeUpExitText(String text) {
        setText(text);
    }

    /** The rest state: the speech part hides and the prompt comes back. */
    public void refreshLayout() {
        if (mSpeechLayout != null) {
            mSpeechLayout.setVisibility(View.GONE);
            mInputText.setText(R.string.call_tips);
        }
    }
}
