/*
 * Stand-in for the Pgyer update SDK (not served). The real one asks its maker's update server,
 * which is not here: register() tells the listener that no update is available, and there is
 * nothing to download or install.
 */
package com.pgyersdk.update;

import android.net.Uri;
import android.util.Log;

public class PgyUpdateManager {

    private static final String TAG = "PgyUpdateManager";

    public static void downLoadApk(String downloadURL) {
        Log.w(TAG, "no update server here: not downloading " + downloadURL);
    }

    public static void installApk(Uri fileUri) {
        Log.w(TAG, "no update server here: not installing " + fileUri);
    }

    public static void unRegister() {
    }

    public static class Builder {
        private UpdateManagerListener listener;

        public Builder setForced(boolean forced) {
            return this;
        }

        public Builder setUserCanRetry(boolean userCanRetry) {
            return this;
        }

        public Builder setDeleteHistroyApk(boolean deleteHistroyApk) {
            return this;
        }

        public Builder setUpdateManagerListener(UpdateManagerListener listener) {
            this.listener = listener;
            return this;
        }

        public void register() {
            if (listener != null) {
                listener.onNoUpdateAvailable();
            }
        }
    }
}
