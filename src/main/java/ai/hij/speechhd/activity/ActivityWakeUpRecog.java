/*
 * Main screen of a voice-controlled launcher: it asks for permissions, binds BaiduSDKService for
 * wake-up and recognition and FloatWindowService for an overlay, and turns recognition status
 * messages into screen changes and WebViewActivity launches. Service callbacks, the record thread
 * and Logger all post to one MyHandler, whose handleMsg switches the wake-up layout, listening
 * overlay and tips panel. The BaiduSDKService binding is made only after the permission step, and
 * its connection callback is what starts the record thread. Each resume checks for updates, asks
 * for the install and overlay settings pages, and hides the floating window, which onPause shows
 * again.
 */
package ai.hij.speechhd.activity;

import ai.hij.speechhd.IStatus;
import ai.hij.speechhd.R;
import ai.hij.speechhd.adapter.RecommendListAdapter;
import ai.hij.speechhd.inputstream.InFileStream;
import ai.hij.speechhd.model.RecommendModel;
import ai.hij.speechhd.service.BaiduSDKService;
import ai.hij.speechhd.service.FloatWindowService;
import ai.hij.speechhd.service.HijAccessibilityService;
import ai.hij.speechhd.utils.BlurBitmap;
import ai.hij.speechhd.utils.Logger;
import ai.hij.speechhd.utils.Utils;
import ai.hij.speechhd.widget.TipViewIIGroup;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cf.midea.audio.RecordThread;

import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;
import com.pgyersdk.update.javabean.AppBean;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ActivityWakeUpRecog extends AppCompatActivity implements IStatus {

    /**
     * Log tag that is declared here, although the log calls in this class use the literal tag
     * "test" instead.
     */
    private static final String TAG = "ActivityWakeUpRecog";
    private TextView mInputText;
    private ImageButton mBtnStart;
    private ImageView mView;
    private LinearLayout mWakeUpLayout;
    private LinearLayout mTipsLayout;
    private Dialog mTipsDialog;
    private MediaPlayer mPlayer;
    /**
     * onResume runs again each time the user comes back from a settings page, so without these
     * flags the same page would reopen in a loop whenever the user declines.
     */
    private boolean mInstallAsked, mOverlayAsked;//设置页各只打开一次

    private ListView mListView;
    private RecommendListAdapter mAdapter;
    /**
     * Filled once by initListView with six fixed entries and handed to the adapter, which reads
     * from this same list.
     */
    private List<RecommendModel> mList = new ArrayList<RecommendModel>();
    /**
     * Created in onCreate before initView, because the record thread, Logger and the service all
     * post to it.
     */
    protected MyHandler mHandler;//消息处理Handler
    private WindowManager mMansger;
    private WindowManager.LayoutParams mParams;
    /**
     * Built in initView, but started only when BaiduSDKService connects, so recording never begins
     * before the recognition service is bound.
     */
    private RecordThread mRecordThread;

    TipViewIIGroup tip_v1, tip_v2, tip_v3, tip_v4, tip_v5;

    /**
     * Null until BaiduSDKServiceConnection receives the binder, so every use in this class checks
     * for null first.
     */
    public BaiduSDKService mBaiduSDKService;
    public BaiduSDKServiceConnection mBaiduSDKServiceConnection;
    public Intent mBaiduSDKServiceIntent;

    /**
     * Stays null until the overlay permission is granted and the service connects; onPause and
     * onResume use it to show and hide the floating window.
     */
    public FloatWindowService mFloatWindowService;
    public FloatWindowServiceConnection mFloatWindowServiceConnection;
    public Intent mFloatWindowServiceIntent;

    private DynamicReceiver mDynamicReceiver;


    static {
        // Loads the native library once, when the class is first initialized, so it is present
        // before any instance is created.
        System.loadLibrary("aecm_vad_ns");
    }


    /**
     * Activity创建时调用
     *
     * @param savedInstanceState 保存活动状态的Bundle对象
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Call order matters here: the handler must exist before initView builds the record thread
        // with it, and the views must exist before listeners, the receiver and permission handling
        // can touch them.
        super.onCreate(savedInstanceState);
        Log.e("test", "onCreate");
        // The window feature has to be requested before setContentView, or the platform rejects
        // the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        setContentView(R.layout.activity_main);

        mHandler = new MyHandler(this);

        InFileStream.setContext(this);

        initView();
        initListener();

        registerBroadcast();

        // From this point Logger output goes through the same handler as recognition status
        // messages.
        Logger.setHandler(mHandler);
        // Binding BaiduSDKService happens here or in onRequestPermissionsResult, depending on
        // whether any permission still has to be requested.
        initPermission();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("test", "onStart");
    }

    private void checkVersion() {
        // A new update check is registered with PgyUpdateManager on each call; because onResume
        // calls this, every resume can run another check, and onDestroy unregisters it.
        new PgyUpdateManager.Builder()
                .setForced(false)                //设置是否强制提示更新
                .setUserCanRetry(false)         //失败后是否提示重新下载
                .setDeleteHistroyApk(false)     // 检查更新前是否删除本地历史 Apk
                .setUpdateManagerListener(new UpdateManagerListener() {
                    @Override
                    public void onNoUpdateAvailable() {
                        //没有更新是回调此方法
                        Log.d("pgyer", "there is no new version");
                    }

                    @Override
                    public void onUpdateAvailable(final AppBean appBean) {
                        //有新版本
                        Log.d("pgyer", "there is new version can update" +
                                "new versionCode is " + appBean.getVersionCode());

                        // Choosing cancel only closes the dialog; choosing the confirm button
                        // starts the download from the address carried in appBean.
                        new AlertDialog.Builder(ActivityWakeUpRecog.this).setTitle("发现新版本")
                                .setMessage("请立即更新")
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PgyUpdateManager.downLoadApk(appBean.getDownloadURL());

                            }
                        }).create().show();
                    }

                    @Override
                    public void checkUpdateFailed(Exception e) {
                        //更新检测失败回调
                        Log.e("pgyer", "check update failed ", e);
                    }
                })
                .register();
    }

    private void initSystemAlertPermission() {
        // If the permission is already held, the float service is bound, which happens at most
        // once because initFloatWindowService checks for an existing service; the toast, however,
        // shows on every resume.
        if (checkFloatPermission(this)) {
            initFloatWindowService();
            Toast.makeText(this, "已开启悬浮窗", Toast.LENGTH_SHORT).show();
            return;
        }
        // The overlay settings page is opened only once per activity instance; if the user comes
        // back without granting, later resumes do nothing more here.
        if (mOverlayAsked) {
            return;
        }
        mOverlayAsked = true;
        // Some devices have no screen for this action, so ActivityNotFoundException is caught and
        // only printed.
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            Toast.makeText(this, "需要取得权限以使用悬浮窗", Toast.LENGTH_SHORT).show();
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

    }

    protected void initBaiDuSDKServer() {
        // mBaiduSDKService is set only in the connection callback, so two calls made before it
        // arrives would each bind again with a new connection object.
        if (mBaiduSDKService == null) {
            mBaiduSDKServiceIntent = new Intent(this, BaiduSDKService.class);
            mBaiduSDKServiceConnection = new BaiduSDKServiceConnection(this);
            bindService(mBaiduSDKServiceIntent, mBaiduSDKServiceConnection, BIND_AUTO_CREATE);
        }
    }

    protected void initFloatWindowService() {
        if (mFloatWindowService == null) {
            mFloatWindowServiceIntent = new Intent(this, FloatWindowService.class);
            mFloatWindowServiceConnection = new FloatWindowServiceConnection(this);
            bindService(mFloatWindowServiceIntent, mFloatWindowServiceConnection, BIND_AUTO_CREATE);
        }
    }

    private void initView() {
        // RecordThread gets the handler here, which is why mHandler has to be created before
        // initView.
        mRecordThread = new RecordThread(mHandler);
        initListView();


        mInputText = findViewById(R.id.input_text);
        mBtnStart = findViewById(R.id.btn_start);
        mView = findViewById(R.id.view);
        mWakeUpLayout = findViewById(R.id.wakeup_layout);
        mTipsLayout = findViewById(R.id.tips_layout);
        // The tip background is decoded from a resource, blurred, and set as the background of the
        // listening overlay at 90% opacity.
        Bitmap mTempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tip_fragment_bg);
        Bitmap mFinalBitmap = BlurBitmap.blur(this, mTempBitmap);
        mView.setBackground(new BitmapDrawable(getResources(), mFinalBitmap));
        mView.setAlpha(0.9F);

        initTipText();
    }

    private void initListener() {
        mBtnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay is shown only after STATUS_READY, so its visibility tells whether a
                // listening session is open: when it is open the button cancels and resets the
                // screen, otherwise it starts recognition.
                if (mView.getVisibility() == View.VISIBLE) {//当前为显示状态，执行点击会停止
                    if (mBaiduSDKService != null) {
                        mBaiduSDKService.cancelRecog();
                    }
                    refreshLayout();
                } else {
                    if (mBaiduSDKService != null) {
                        mBaiduSDKService.startRecog();
                    }
                }
            }
        });

        // Tapping the overlay itself always cancels and goes back to the wake-up screen.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBaiduSDKService != null) {
                    mBaiduSDKService.cancelRecog();
                }
                refreshLayout();
            }
        });
    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed and the home screen is opened instead, so the activity is not finished
        // and its services, receiver and record thread stay alive.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //模拟HOME键操作
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initListView() {
        // Six fixed recommendation entries; each has three text lines, a cover image and a page
        // address for the adapter to show.
        RecommendModel model1 = new RecommendModel();
        model1.setActionText1("'第一个'");
        model1.setActionText2("'我要看吃鸡'");
        model1.setActionText3("'打开刺激战场直播'");
        model1.setResId(R.drawable.game_cover);
        model1.setUrl("https://www.huya.com/g/3203");

        RecommendModel model2 = new RecommendModel();
        model2.setActionText1("'第二个'");
        model2.setActionText2("'我要看电影'");
        model2.setActionText3("'打开电影直播'");
        model2.setResId(R.drawable.movie_cover);
        model2.setUrl("https://www.huya.com/g/seeTogether");

        RecommendModel model3 = new RecommendModel();
        model3.setActionText1("'第三个'");
        model3.setActionText2("'我想看美女'");
        model3.setActionText3("'播放美女视频'");
        model3.setResId(R.drawable.girl_cover);
        model3.setUrl("https://v.6.cn/minivideo/");

        RecommendModel model4 = new RecommendModel();
        model4.setActionText1("'第四个'");
        model4.setActionText2("'我想看美女跳舞'");
        model4.setActionText3("'播放跳舞视频'");
        model4.setResId(R.drawable.dance_cover);
        model4.setUrl("https://www.huya.com/g/1663#tag116");

        RecommendModel model5 = new RecommendModel();
        model5.setActionText1("'第五个'");
        model5.setActionText2("'我想看英雄联盟'");
        model5.setActionText3("'播放英雄联盟直播'");
        model5.setResId(R.drawable.hero_cover);
        model5.setUrl("https://www.huya.com/l");

        RecommendModel model6 = new RecommendModel();
        model6.setActionText1("'第六个'");
        model6.setActionText2("'我想听音乐'");
        model6.setActionText3("'播放音乐'");
        model6.setResId(R.drawable.music_cover);
        model6.setUrl("http://fm.taihe.com/");

        mList.add(model1);
        mList.add(model2);
        mList.add(model3);
        mList.add(model4);
        mList.add(model5);
        mList.add(model6);
        mListView = findViewById(R.id.recommend_list_view);
        mAdapter = new RecommendListAdapter(this, mList);
        mListView.setAdapter(mAdapter);
    }

    private void initPermission() {
        // Before API 23 permissions are granted at install time, so the service is bound right
        // away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            initBaiDuSDKServer();
            return;
        }
        String permissions[] = {Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.SYSTEM_ALERT_WINDOW
        };

        ArrayList<String> toApplyList = new ArrayList<String>();

        // Only permissions not yet granted are collected; for example, if only RECORD_AUDIO is
        // missing, the list holds one entry and the request asks for just that one.
        for (String perm : permissions) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, perm)) {
                Log.e("test", "initPermission = " + perm);
                toApplyList.add(perm);
                //进入到这里代表没有权限.

            }
        }
        String tmpList[] = new String[toApplyList.size()];
        // When nothing is missing there is no permission callback, so the service has to be bound
        // here.
        if (!toApplyList.isEmpty()) {
            ActivityCompat.requestPermissions(this, toApplyList.toArray(tmpList), 123);
        } else {//直接初始化SDK
            initBaiDuSDKServer();
        }

    }

    //android 8.0新增功能 需要解决未知应用来源的权限问题
    private void checkIsAndroidO(Uri fileUri) {
        // From API 26 installing an APK needs the per-app unknown-sources permission; without it
        // the settings page is opened and the install is not tried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean b = getPackageManager().canRequestPackageInstalls();
            if (b) {
                //安装应用
                PgyUpdateManager.installApk(fileUri);
            } else {
                //请求安装未知应用来源的权限
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                intent.setData(Uri.parse("package:" + getPackageName()));
                Toast.makeText(this, "需要取得允许安装应用权限", Toast.LENGTH_SHORT).show();
                startActivity(intent);
            }
        } else {
            PgyUpdateManager.installApk(fileUri);
        }
    }

    //动态权限申请结果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // For request 123 the service is bound whatever the user chose, so recognition can start
        // even if some permissions were denied.
        if (requestCode == 123) {
            Log.e("test", "onRequestPermissionsResult");
            initBaiDuSDKServer();
        }
        // Only the first result is read, and only request code 2000 leads to checkVersion.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // 成功的处理逻辑
            switch (requestCode) {
                case 2000:
                    checkVersion();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 初始化文字介绍
     */
    private void initTipText() {
        tip_v1 = findViewById(R.id.tip_v1);
        tip_v2 = findViewById(R.id.tip_v2);
        tip_v3 = findViewById(R.id.tip_v3);
        tip_v4 = findViewById(R.id.tip_v4);
        tip_v5 = findViewById(R.id.tip_v5);
        tip_v1.setMainText("我想看小视频");
        tip_v1.setIconResource(R.drawable.tip_fragment_video_icon);
        tip_v2.setMainText("播放周杰伦的歌");
        tip_v2.setIconResource(R.drawable.tip_fragment_music_icon);
        tip_v3.setMainText("我要看吃鸡直播");
        tip_v3.setIconResource(R.drawable.tip_fragment_living_icon);
        tip_v4.setMainText("今天天气怎么样");
        tip_v4.setIconResource(R.drawable.tip_fragment_weather_icon);
        tip_v5.setMainText("附近有什么好吃的");
        tip_v5.setIconResource(R.drawable.tip_fragment_food_icon);

        // Every tip cancels any recognition in progress, resets the screen, and puts a page
        // address into the static Utils.mKey before WebViewActivity is opened; the address travels
        // through Utils.mKey, not as an Intent extra.
        tip_v1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBaiduSDKService != null) {
                    mBaiduSDKService.cancelRecog();
                }
                refreshLayout();
                Utils.mKey = "http://www.pearvideo.com/";
                Intent intent = new Intent(ActivityWakeUpRecog.this, WebViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//如果WebViewActiviy不在Task顶部，清空所有
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);//如果已经有实例，只移到顶部，不重新创建实例，保持单例模式
                startActivity(intent);
            }
        });

        // Same steps as the first tip, with a different address in Utils.mKey.
        tip_v2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBaiduSDKService != null) {
                    mBaiduSDKService.cancelRecog();
                }
                refreshLayout();
                Utils.mKey = "http://fm.taihe.com/";
                Intent intent = new Intent(ActivityWakeUpRecog.this, WebViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//如果WebViewActiviy不在Task顶部，清空所有
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);//如果已经有实例，只移到顶部，不重新创建实例，保持单例模式
                startActivity(intent);
            }
        });

        tip_v3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBaiduSDKService != null) {
                    mBaiduSDKService.cancelRecog();
                }
                refreshLayout();
                Utils.mKey = "http://www.pearvideo.com/";
                Intent intent = new Intent(ActivityWakeUpRecog.this, WebViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//如果WebViewActiviy不在Task顶部，清空所有
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);//如果已经有实例，只移到顶部，不重新创建实例，保持单例模式
                startActivity(intent);
            }
        });

        tip_v4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBaiduSDKService != null) {
                    mBaiduSDKService.cancelRecog();
                }
                refreshLayout();
                Utils.mKey = "http://www.pearvideo.com/";
                Intent intent = new Intent(ActivityWakeUpRecog.this, WebViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//如果WebViewActiviy不在Task顶部，清空所有
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);//如果已经有实例，只移到顶部，不重新创建实例，保持单例模式
                startActivity(intent);
            }
        });

        tip_v5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBaiduSDKService != null) {
                    mBaiduSDKService.cancelRecog();
                }
                refreshLayout();
                Utils.mKey = "http://www.pearvideo.com/";
                Intent intent = new Intent(ActivityWakeUpRecog.this, WebViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//如果WebViewActiviy不在Task顶部，清空所有
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);//如果已经有实例，只移到顶部，不重新创建实例，保持单例模式
                startActivity(intent);
            }
        });
    }

    private void registerBroadcast() {
        //注册语音识别按钮广播
        IntentFilter filter = new IntentFilter();
        // These four actions let other parts of the app start or cancel recognition and show or
        // hide the floating window through this activity's bound services.
        filter.addAction("start_recog");
        filter.addAction("cancel_recog");
        filter.addAction("show_float");
        filter.addAction("hide_float");
        mDynamicReceiver = new DynamicReceiver();
        // From API 33 a receiver registered at runtime must say whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mDynamicReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mDynamicReceiver, filter);
        }
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e("test", "onRestart");

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("test", "onNewIntent");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("test", "onResume");
        // Set when the install settings page is opened in this pass, so the overlay page is not
        // opened on top of it in the same resume.
        boolean settingsOpened = false;
        //检查未知应用来源权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean b = getPackageManager().canRequestPackageInstalls();
            // Example: the first resume on API 26+ without install permission opens that page;
            // when the user comes back without granting, mInstallAsked is already true, so
            // settingsOpened stays false and the overlay page can be asked for instead.
            if (!b && !mInstallAsked) {//只打开一次设置页，未允许就返回时不再打开
                mInstallAsked = settingsOpened = true;
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                intent.setData(Uri.parse("package:" + getPackageName()));
                Toast.makeText(this, "需要取得允许安装应用权限", Toast.LENGTH_SHORT).show();
                startActivity(intent);
            } else if (b) {
                checkVersion();
            }
        } else {
            checkVersion();
        }
        if (!settingsOpened) {//一次只打开一个设置页
            initSystemAlertPermission();
        }
        // Every return to this screen resets it to the wake-up state and removes the floating
        // window, which onPause shows again.
        refreshLayout();
        if (mFloatWindowService != null) {
            mFloatWindowService.removeFloat();
        }
    }

    /**
     * 无障碍权限检查
     */
    private void checkAccessibilityService() {
        // The running state is read from HijAccessibilityService; if the service is on, any open
        // guidance dialog is closed.
        if (HijAccessibilityService.isRunning()) {
            Toast.makeText(this, R.string.has_permission, Toast.LENGTH_LONG).show();
            if (mTipsDialog != null && mTipsDialog.isShowing()) {
                mTipsDialog.dismiss();
            }
        } else {
            showOpenAccessibilityServiceDialog();
        }
    }

    /**
     * 开启无障碍权限 dialog
     */
    private void showOpenAccessibilityServiceDialog() {
        // A new dialog is built only when none is showing, so repeated calls do not stack dialogs.
        if (mTipsDialog == null || !mTipsDialog.isShowing()) {
            View view = getLayoutInflater().inflate(R.layout.dialog_tips_layout, null);
            // Tapping the dialog body and pressing the positive button both lead to the
            // accessibility settings page.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAccessibilityServiceSettings();
                }
            });
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.open_service_title);
            builder.setView(view);
            builder.setPositiveButton(R.string.open_service_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openAccessibilityServiceSettings();
                }
            });
            mTipsDialog = builder.show();
        }
    }

    private void openAccessibilityServiceSettings() {
        // Starting the settings screen can fail on some devices; the exception is only printed, so
        // the guidance toast is not shown in that case.
        try {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            startActivity(intent);
            Toast.makeText(ActivityWakeUpRecog.this, R.string.tips, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mTipsDialog != null && mTipsDialog.isShowing()) {
        }
    }

    /**
     * 如果返回true，则表示有悬浮窗权限；
     * 如果返回false，则表示没有悬浮窗权限。
     */
    public static boolean checkFloatPermission(Context context) {
        // Before API 19 there is no check to make, so overlay drawing counts as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }
        //19---22 通过反射调用 AppOpsManager 检查
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // On API 19 to 22 the app-ops check is made through reflection; any reflection
            // failure, or a service name that is not a String, returns false, which counts as not
            // permitted.
            try {
                Class cls = Class.forName("android.content.Context");
                Field appOpsServiceField = cls.getDeclaredField("APP_OPS_SERVICE");
                appOpsServiceField.setAccessible(true);
                Object obj = appOpsServiceField.get(cls);
                if (!(obj instanceof String)) {
                    return false;
                }
                String appOpsService = (String) obj;
                obj = cls.getMethod("getSystemService", String.class).invoke(context, appOpsService);
                cls = Class.forName("android.app.AppOpsManager");
                Field modeAllowedField = cls.getDeclaredField("MODE_ALLOWED");
                modeAllowedField.setAccessible(true);
                Method checkOp = cls.getMethod("checkOp", Integer.TYPE, Integer.TYPE, String.class);
                // The check passes only when the mode returned equals AppOpsManager.MODE_ALLOWED,
                // read from the field of that name.
                int result = (Integer) checkOp.invoke(obj, 24, Binder.getCallingUid(), context.getPackageName());
                return result == modeAllowedField.getInt(cls);
            } catch (Exception e) {
            }
            return false;
        } else {
            // From API 23 the platform call gives the answer directly.
            return Settings.canDrawOverlays(context);
        }
    }

    static class FloatWindowServiceConnection implements ServiceConnection {

        /**
         * A weak reference, so a pending connection does not keep a destroyed activity in memory.
         */
        WeakReference<ActivityWakeUpRecog> weakReference;

        public FloatWindowServiceConnection(ActivityWakeUpRecog activity) {
            Log.e("test", "FloatWindowServiceConnection");
            this.weakReference = new WeakReference<ActivityWakeUpRecog>(activity);
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.e("test", "FloatWindowService onServiceConnected");
            if (weakReference != null && weakReference.get() != null) {
                // The cast assumes the binder is FloatWindowService's own binder class; the
                // activity only gets the service reference if it still exists.
                weakReference.get().mFloatWindowService = ((FloatWindowService.FloatWindowServiceBinder) iBinder).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e("test", "FloatWindowService onServiceDisconnected");

            if (weakReference != null && weakReference.get() == null) {
            }
        }
    }

    static class BaiduSDKServiceConnection implements ServiceConnection {

        WeakReference<ActivityWakeUpRecog> weakReference;

        public BaiduSDKServiceConnection(ActivityWakeUpRecog activity) {
            Log.e("test", "BaiduSDKServiceConnection");
            this.weakReference = new WeakReference<ActivityWakeUpRecog>(activity);
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.e("test", "BaiduSDKService onServiceConnected");
            if (weakReference != null && weakReference.get() != null) {
                // The service is given the activity's handler so its status messages reach
                // handleMsg.
                weakReference.get().mBaiduSDKService = ((BaiduSDKService.BaiduSDKServiceBinder) iBinder).getService();
                weakReference.get().mBaiduSDKService.setUiHandele(weakReference.get().mHandler);
                // Thread.start can run only once, so the state check stops a second connect from
                // throwing IllegalThreadStateException.
                if (weakReference.get().mRecordThread.getState() == Thread.State.NEW) {
                    weakReference.get().mRecordThread.start();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e("test", "BaiduSDKService onServiceDisconnected");

            if (weakReference != null && weakReference.get() == null) {
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("test", "onPause");
        // While the activity is in the background the floating window is shown; onResume removes
        // it again.
        if (mFloatWindowService != null) {
            mFloatWindowService.createFloat();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("test", "onStop");
    }

    private void refreshLayout() {
        Log.e("test", "refreshLayout");
        // Gives up the audio focus that stopAudio asked for, so paused players can resume.
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(null);
        // The visibility changes sit inside this check, so nothing changes when the text view is
        // not bound.
        if (mInputText != null) {
            mInputText.setText(getResources().getString(R.string.call_tips));
            if (mWakeUpLayout != null) {
                mWakeUpLayout.setVisibility(View.VISIBLE);
            }
            if (mView != null) {
                mView.setVisibility(View.GONE);
            }
            if (mTipsLayout != null) {
                mTipsLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 开始音乐
     */
    private void startMusic() {
        // The old player is released before a new one is made, so repeated chimes do not leave
        // players behind.
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = MediaPlayer.create(this, R.raw.bdspeech_recognition_success);
        // MediaPlayer.create returns null when the sound cannot be prepared, so the start is
        // skipped in that case.
        if (mPlayer != null && !mPlayer.isPlaying()) {
            mPlayer.start();
        }
    }

    protected void handleMsg(Message msg) {

        // Message code 9000 only asks the service to run startTest.
        if (msg.what == 9000) {
            Log.e("test", "msg.what == 9000");
            if (mBaiduSDKService != null) {
                mBaiduSDKService.startTest();
            }
        }

        // On wake-up the app takes audio focus, plays the success sound, then starts a recognition
        // session.
        if (msg.what == STATUS_WAKEUP_SUCCESS) {
            Log.e("test", "1");
            stopAudio();
            startMusic();
            if (mBaiduSDKService != null) {
                mBaiduSDKService.startRecog();
            }
        }
        if (msg.what == STATUS_FINISHED) {
            String result = (String) msg.obj;
            Log.e("test", "2 " + result);
            // Commas are removed from the result before it is used; for example "打开,音乐，" becomes
            // "打开音乐", and a result made only of commas becomes empty and leads to the reset
            // branch.
            Utils.mKey = format(result);
            if (mFloatWindowService != null) {
                mFloatWindowService.refreshLayout();
            }
            // A non-empty result is shown on this screen, passed to WebViewActivity, and that
            // activity is brought up; an empty result just resets the wake-up screen.
            if (Utils.mKey != null && Utils.mKey.length() > 0) {
                startMusic();
                WebViewActivity.getInstance().setText(Utils.mKey);
                if (mWakeUpLayout != null) {
                    mWakeUpLayout.setVisibility(View.GONE);
                }
                if (mInputText != null) {
                    mInputText.setText(Utils.mKey);
                }
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//如果WebViewActiviy不在Task顶部，清空所有
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);//如果已经有实例，只移到顶部，不重新创建实例，保持单例模式
                startActivity(intent);
            } else {
                refreshLayout();
            }
        }
        // A non-empty text is shown as a toast after a full reset; with no text only the prompt
        // and wake-up layout come back, and the overlay keeps its current state.
        if (msg.what == STATUS_NONE) {
            Log.e("test", "3");
            String text = (String) msg.obj;
            if (text != null && text.length() > 0) {
                refreshLayout();
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            } else {
                if (mInputText != null) {
                    mInputText.setText(R.string.call_tips);//TODO 更换语音识别错误时显示文案
                }
                if (mWakeUpLayout != null) {
                    mWakeUpLayout.setVisibility(View.VISIBLE);//恢复唤醒页面状态
                }
            }
            if (mFloatWindowService != null) {
                mFloatWindowService.refreshLayout();
            }
            WebViewActivity.getInstance().refreshLayout();
            // Whichever branch ran above, the service is asked to speak the no_text string.
            if (mBaiduSDKService != null) {
                mBaiduSDKService.speak(getResources().getString(R.string.no_text));
            }
        }
        if (msg.what == STATUS_SPEAKING) {
            Log.e("test", "STATUS_SPEAKING");
            String text = (String) msg.obj;
            // This screen is updated only for non-empty partial text, but the text, even null or
            // empty, is still passed on to WebViewActivity and the floating window.
            if (mInputText != null && text != null && text.length() > 0) {
                mInputText.setText(text);
                if (mWakeUpLayout != null) {
                    mWakeUpLayout.setVisibility(View.GONE);
                }
            }
            WebViewActivity.getInstance().setText(text);
            if (mFloatWindowService != null) {
                mFloatWindowService.setInputText(text);
            }
        }

        // Reset and toast happen only when there is error text; the floating window and
        // WebViewActivity are reset in every case.
        if (msg.what == STATUS_WAKEUP_ERROR) {//唤起界面启动新布局
            String text = (String) msg.obj;
            if (text != null && text.length() > 0) {
                refreshLayout();
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
            if (mFloatWindowService != null) {
                mFloatWindowService.refreshLayout();
            }
            WebViewActivity.getInstance().refreshLayout();
        }
        // The ready state takes audio focus and opens the listening overlay and tips; the overlay
        // being visible is what mBtnStart reads to decide whether to cancel.
        if (msg.what == STATUS_READY) {
            stopAudio();

            if (mView != null) {
                mView.setVisibility(View.VISIBLE);
            }
            if (mTipsLayout != null) {
                mTipsLayout.setVisibility(View.VISIBLE);
            }
            if (mInputText != null) {
                mInputText.setText(getResources().getString(R.string.speaking));
                if (mWakeUpLayout != null) {
                    mWakeUpLayout.setVisibility(View.GONE);
                }
            }
            if (mFloatWindowService != null) {
                mFloatWindowService.setInputText(getResources().getString(R.string.speaking));
            }
            WebViewActivity.getInstance().setSpeechControlLayout();
        }
        // Only the exit text is set here; this screen's layout is left as it was.
        if (msg.what == STATUS_WAKEUP_EXIT) {//显示唤醒退出文案
            if (mInputText != null) {
                mInputText.setText(getResources().getString(R.string.wake_up_exit));
            }
            if (mFloatWindowService != null) {
                mFloatWindowService.setInputText(getResources().getString(R.string.wake_up_exit));
            }
            WebViewActivity.getInstance().refreshLayout();
            WebViewActivity.getInstance().setWakeUpExitText(getResources().getString(R.string.wake_up_exit));
        }
    }

    private void stopAudio() {
        Log.e("test","stopAudio");
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Requests transient focus on the music stream with no listener, so other players that
        // respond to focus changes pause; refreshLayout gives the focus back.
        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);//停止音乐
    }


    /**
     * 静态Handler内部类，避免内存泄露
     */
    public static class MyHandler extends Handler {
        /**
         * A weak reference lets the activity be collected while messages are still queued;
         * messages that arrive after that are dropped.
         */
        WeakReference<ActivityWakeUpRecog> mActivity;

        MyHandler(ActivityWakeUpRecog activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ActivityWakeUpRecog theActivity = mActivity.get();
            if (theActivity != null) {
                theActivity.handleMsg(msg);
            }
        }
    }

    public static String format(String s) {
        // The pattern removes both the ASCII comma and the full-width comma; a null argument would
        // throw.
        return s.replaceAll("[,，]", "");
    }

    //监听配置改变
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e("test", "onConfigurationChanged");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("test", "onDestroy");
        // Each connection exists only if its bind was started, so unbinding is limited to those
        // cases.
        if (mBaiduSDKServiceConnection != null) {
            unbindService(mBaiduSDKServiceConnection);//解绑service
        }
        if (mFloatWindowServiceConnection != null) {
            unbindService(mFloatWindowServiceConnection);
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (mDynamicReceiver != null) {
            unregisterReceiver(mDynamicReceiver);
        }
        // The thread is asked to exit only if it is running, since it may never have started when
        // BaiduSDKService did not connect.
        if (mRecordThread != null && mRecordThread.isAlive()) {
            mRecordThread.exit();
        }
        PgyUpdateManager.unRegister();
    }

    //Receiver
    class DynamicReceiver extends BroadcastReceiver {

        /**
         * An inner, non-static class so it can reach the activity's services and refreshLayout; it
         * stays registered until onDestroy.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // 获取Action，设置分发
            if (intent.getAction().equals("start_recog")) {
                if (mBaiduSDKService != null) {
                    mBaiduSDKService.startRecog();
                }
            }
            // The layout is reset before the cancel, so the screen goes back to the wake-up state
            // even when the service is not bound.
            if (intent.getAction().equals("cancel_recog")) {
                refreshLayout();
                if (mBaiduSDKService != null) {
                    mBaiduSDKService.cancelRecog();
                }
            }
            if (intent.getAction().equals("show_float")) {
                if (mFloatWindowService != null) {
                    mFloatWindowService.createFloat();
                }
            }
            if (intent.getAction().equals("hide_float")) {
                if (mFloatWindowService != null) {
                    mFloatWindowService.removeFloat();
                }
            }
        }

    }
}
