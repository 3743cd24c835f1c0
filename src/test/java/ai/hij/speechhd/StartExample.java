package ai.hij.speechhd;

import ai.hij.speechhd.activity.ActivityWakeUpRecog;

import android.app.Activity;

import midea.cf.myapplication.FullscreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: both launchers, as Android would start them, and the texts each shows.
 * Run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Activity tools = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        System.out.println("FullscreenActivity: " + Launch.texts(tools.getWindow().getDecorView()));
        ActivityWakeUpRecog assistant = Launch.wakeUpRecog().get();
        System.out.println("ActivityWakeUpRecog: " + Launch.texts(assistant.getWindow().getDecorView()));
        System.out.println("speech service bound: " + (assistant.mBaiduSDKService != null)
                + ", floating window bound: " + (assistant.mFloatWindowService != null));
    }
}
