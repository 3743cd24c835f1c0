/*
 * Test helpers that prepare Robolectric before ActivityWakeUpRecog starts: they grant the overlay
 * and install permissions, create both services and register them so that bindService returns
 * their real binders, and answer the activity's permission request as granted. The other helpers
 * drive a test: microphone fakes AudioRecord input, await runs the main looper while it polls a
 * condition, and texts collects the visible text. bind runs before setup, so the registrations are
 * in place when the activity's lifecycle calls run.
 */
package ai.hij.speechhd;

import static org.robolectric.Shadows.shadowOf;

import ai.hij.speechhd.activity.ActivityWakeUpRecog;
import ai.hij.speechhd.service.BaiduSDKService;
import ai.hij.speechhd.service.FloatWindowService;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSettings;

/**
 * Android's part in starting the app, which Robolectric plays here: the user allows what the
 * screens ask for, and bindService gets the app's own services.
 */
public final class Launch {

    private Launch() {
    }

    /** Starts the voice assistant's launcher, allows its permissions and binds its services. */
    public static ActivityController<ActivityWakeUpRecog> wakeUpRecog() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        bind(app, BaiduSDKService.class);
        bind(app, FloatWindowService.class);
        ActivityController<ActivityWakeUpRecog> controller =
                Robolectric.buildActivity(ActivityWakeUpRecog.class).setup();
        allow(controller.get());
        // Runs what the grant and the services posted to the main looper.
        idle();
        return controller;
    }

    /** Taps Allow on what the activity asked for last. */
    public static void allow(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // null when the activity asked for nothing; then nothing is granted.
        if (request != null) {
            // Granted on the shadow first, so checks made inside onRequestPermissionsResult
            // already see the permissions.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    private static void bind(Application app, Class<? extends Service> serviceClass) {
        Service service = Robolectric.setupService(serviceClass);
        Intent intent = new Intent(app, serviceClass);
        // Robolectric hands this binder to each bindService call for the intent, so the app gets
        // the service instance created here.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }

    /** The microphone: a 440 Hz tone at this level, in 16-bit samples, about 1 ms a read. */
    public static volatile double micLevel = 8000;

    public static void microphone() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private int sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                // Fills whole 16-bit samples, and sample keeps counting across reads, so the tone
                // runs on without a break: at sample 10, sin(2π·440·10/16000) ≈ 0.988, so s = 7901
                // at the default level.
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    short s = (short) (micLevel * Math.sin(2 * Math.PI * 440 * sample / 16000));
                    // Low byte first, then high byte: little-endian PCM.
                    data[i] = (byte) s;
                    data[i + 1] = (byte) (s >> 8);
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Reports the whole request as filled.
                return size;
            }
        });
    }

    /** Runs the main looper until the condition holds, for 20 s at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each idle, so one that already holds returns without
        // running the looper; otherwise it polls every 20 ms.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts that a screen shows, in the order of its views. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not visible hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
