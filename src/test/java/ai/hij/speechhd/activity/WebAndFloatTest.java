/*
 * Checks the web page screen and the floating window. The page takes its address or search text
 * from the static Utils.mKey when it is set up and again on a new intent. It also offers the
 * methods the assistant uses to show the listening state, the heard text and the resting layout.
 * The floating window is found among the window manager's views by its button, and the test
 * follows when it is added and removed as the main screen and the page pause and resume.
 */
package ai.hij.speechhd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.hij.speechhd.Launch;
import ai.hij.speechhd.R;
import ai.hij.speechhd.utils.Utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import cf.midea.audio.RecordInQueue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The web page of what was said, and the floating window. */
@RunWith(RobolectricTestRunner.class)
public class WebAndFloatTest {

    @Test
    public void pageLoadsAnAddressAsItIsAndOtherTextAsAWebSearch() {
        // mKey is static and read during setup, so it must be set before the page is built.
        Utils.mKey = "https://www.huya.com/l";
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        WebView web = controller.get().findViewById(R.id.web_view);
        assertEquals("https://www.huya.com/l", shadowOf(web).getLastLoadedUrl());
        // getInstance returns the live page.
        assertSame(controller.get(), WebViewActivity.getInstance());
        Utils.mKey = "今天天气 怎么样";
        // A new intent makes the page read mKey again; text that is not an address becomes a web
        // search with the text URI-encoded, so the space becomes %20.
        controller.newIntent(new Intent());
        assertEquals("https://www.baidu.com/s?wd=" + Uri.encode("今天天气 怎么样"), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pageShowsTheSpokenTextTheListeningStateAndItsRestState() {
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        TextView text = page.findViewById(R.id.web_input_text);
        View speech = page.findViewById(R.id.speech_layout);
        page.setSpeechControlLayout();
        assertEquals(View.VISIBLE, speech.getVisibility());
        page.setText("我想看");
        assertEquals("我想看", text.getText().toString());
        page.setWakeUpExitText(page.getString(R.string.wake_up_exit));
        assertEquals(page.getString(R.string.wake_up_exit), text.getText().toString());
        // The click sends a cancel_recog broadcast limited to the app's own package; the main
        // screen's test shows it cancels recognition.
        speech.performClick();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent cancel = sent.get(sent.size() - 1);
        assertEquals("cancel_recog", cancel.getAction());
        assertEquals(page.getPackageName(), cancel.getPackage());
        // refreshLayout hides the speech layout and restores the prompt text.
        page.refreshLayout();
        assertEquals(View.GONE, speech.getVisibility());
        assertEquals(page.getString(R.string.call_tips), text.getText().toString());
    }

    /**
     * Returns the first window-manager view that holds float_btn, or null when no floating window
     * is attached.
     */
    private static View overlay() {
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (view.findViewById(R.id.float_btn) != null) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void floatingWindowShowsWhileTheMainScreenIsAwayAndItsButtonStartsListening() {
        Launch.microphone();
        RecordInQueue.getInstance().release();
        ActivityController<ActivityWakeUpRecog> controller = Launch.wakeUpRecog();
        // Pausing the main screen adds the floating window, and resuming removes it again.
        controller.pause();
        assertTrue(overlay() != null);
        controller.resume();
        assertNull(overlay());
        controller.pause();
        // The floating button starts a command recognition, so its intent carries no audio-source
        // extra.
        overlay().findViewById(R.id.float_btn).performClick();
        Launch.idle();
        Intent listening = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
        assertFalse(listening.hasExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE));

        ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class).setup();
        Launch.idle();
        assertNull(overlay()); // hide_float
        page.pause();
        Launch.idle();
        assertTrue(overlay() != null); // show_float
        // Already paused, so only stop and destroy remain.
        controller.stop().destroy();
        RecordInQueue.getInstance().release();
    }
}
