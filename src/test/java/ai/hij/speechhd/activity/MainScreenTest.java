/*
 * Drives the voice assistant's main screen through Robolectric and checks several things: what it
 * shows at launch, where a tip and a list row send the user, how the checks on resume ask for
 * missing rights one at a time, what the back key starts, and two helpers the screen uses, the
 * blur and the comma-dropping format. Each test gets a fresh screen from setUp, and tearDown runs
 * the rest of its lifecycle and releases the shared recording queue, so no test inherits another's
 * screen or recorder.
 */
package ai.hij.speechhd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.hij.speechhd.Launch;
import ai.hij.speechhd.R;
import ai.hij.speechhd.utils.BlurBitmap;
import ai.hij.speechhd.utils.Utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cf.midea.audio.RecordInQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

/** The voice assistant's main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private ActivityController<ActivityWakeUpRecog> controller;
    private ActivityWakeUpRecog screen;

    @Before
    public void setUp() {
        // Called before the screen is built, so whatever it prepares is in place when the screen
        // starts.
        Launch.microphone();
        controller = Launch.wakeUpRecog();
        screen = controller.get();
    }

    @After
    public void tearDown() {
        // The recording queue is reached through getInstance and so outlives the screen; releasing
        // it keeps its state from reaching the next test.
        controller.pause().stop().destroy();
        RecordInQueue.getInstance().release();
    }

    /**
     * getNextStartedActivity consumes the intent it returns, so this helper checks the newest
     * start once. The address is read from the static Utils.mKey, not from the intent.
     */
    private void assertOpensWebPage(String address) {
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        // The whole flag word is compared, so any extra flag fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, started.getFlags());
        assertEquals(address, Utils.mKey);
    }

    @Test
    public void launcherShowsRecommendationsTipsAndBlurredBackdropAndBindsTheSpeechService() {
        ListView list = screen.findViewById(R.id.recommend_list_view);
        // Six recommendation rows, so row index 5 is the last one.
        assertEquals(6, list.getAdapter().getCount());
        View row = list.getAdapter().getView(5, null, list);
        assertEquals("'第六个'", ((TextView) row.findViewById(R.id.action_text1)).getText().toString());
        assertEquals("'播放音乐'", ((TextView) row.findViewById(R.id.action_text3)).getText().toString());
        assertEquals(R.drawable.music_cover,
                shadowOf(((ImageView) row.findViewById(R.id.cover_iv)).getDrawable()).getCreatedFromResId());
        assertEquals("附近有什么好吃的", screen.tip_v5.mainTV.getText().toString());
        assertEquals(R.drawable.tip_fragment_food_icon, shadowOf(screen.tip_v5.iconIv.getBackground()).getCreatedFromResId());
        // The backdrop is compared with the unblurred resource: the width is the same, but the
        // pixel at (45, 40) differs, which shows the blur was applied.
        Bitmap backdrop = ((BitmapDrawable) screen.findViewById(R.id.view).getBackground()).getBitmap();
        Bitmap original = ((BitmapDrawable) screen.getDrawable(R.drawable.tip_fragment_bg)).getBitmap();
        assertEquals(original.getWidth(), backdrop.getWidth());
        assertTrue(backdrop.getPixel(45, 40) != original.getPixel(45, 40));
        assertEquals(screen.getString(R.string.call_tips),
                ((TextView) screen.findViewById(R.id.input_text)).getText().toString());
        // A non-null field shows the speech service was bound during launch.
        assertNotNull(screen.mBaiduSDKService);
    }

    @Test
    public void tipCancelsRecognitionAndOpensItsAddress() {
        // The tip cancels any recognition and opens its page, so the started intent is the web
        // page and the key is the tip's address.
        screen.tip_v2.performClick();
        assertOpensWebPage("http://fm.taihe.com/");
    }

    @Test
    public void recommendationOpensItsAddress() {
        ListView list = screen.findViewById(R.id.recommend_list_view);
        // Index 1 is the second laid-out row of a list that has not been scrolled.
        list.getChildAt(1).performClick();
        assertOpensWebPage("https://www.huya.com/g/seeTogether");
    }

    @Test
    public void updateCheckFindsNoNewVersionAndEachMissingRightIsAskedForOnceInTurn() {
        // No alert after launch means the update check found no newer version.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        ShadowSettings.setCanDrawOverlays(false);
        // Both rights are withdrawn and earlier starts are dropped, so only what the next resume
        // starts is seen.
        shadowOf(screen).clearNextStartedActivities();
        // The first resume asks only for the install right; the overlay request is not started in
        // the same pass, so the queue is then empty.
        controller.pause().resume();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(screen).getNextStartedActivity().getAction());
        assertNull(shadowOf(screen).getNextStartedActivity());
        controller.pause().resume(); // back without allowing it
        // With the install right still refused, the second resume moves on to the overlay right
        // instead of asking for the install right again.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen).getNextStartedActivity().getAction());
        // Both rights have now been asked for once, so a third resume starts nothing.
        controller.pause().resume();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void backKeyGoesHome() {
        // True means the key is consumed, so the screen is not finished; a home intent is started
        // instead.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void blurSoftensASharpEdge() {
        // 40 by 40 pixels, black for x 0 to 19 and white for x 20 to 39, so the edge lies between
        // columns 19 and 20.
        Bitmap edge = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 40; y++) {
                edge.setPixel(x, y, x < 20 ? Color.BLACK : Color.WHITE);
            }
        }
        Bitmap blurred = BlurBitmap.blur(screen, edge);
        int left = Color.red(blurred.getPixel(19, 20));
        int right = Color.red(blurred.getPixel(20, 20));
        // After blurring, column 19 takes in some white and column 20 some black, so both red
        // values lie strictly between 0 and 255, with the left one lower. Pixel (0, 0) must stay
        // pure black.
        assertTrue(left > 0 && left < right && right < 255);
        assertEquals(Color.BLACK, blurred.getPixel(0, 0));
    }

    @Test
    public void formatDropsBothKindsOfComma() {
        // Both the ASCII comma and the full-width comma are removed, and nothing else changes.
        assertEquals("我想看电影直播", ActivityWakeUpRecog.format("我想看,电影，直播"));
    }
}
