/*
 * Holds the running application in a static weak reference, set in onCreate, so other code can
 * reach it through a static getter.
 */
package midea.cf.myapplication;

import android.app.Application;

import java.lang.ref.WeakReference;

public class AWEApplication extends Application {
    private static WeakReference<AWEApplication> myApplication;
    //得到全局的上下文对象

    public static AWEApplication getInstance() {
        // Valid only after onCreate has set the field; before that the field is still null.
        return myApplication.get();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //保存上下文对象
        myApplication = new WeakReference<AWEApplication>(this);
    }
}
