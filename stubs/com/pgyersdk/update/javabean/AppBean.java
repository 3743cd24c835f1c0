/*
 * Stand-in for the Pgyer update SDK (not served): a version on the update server.
 */
package com.pgyersdk.update.javabean;

public class AppBean {
    private String versionCode;
    private String downloadURL;

    public String getVersionCode() {
        return versionCode;
    }

    public String getDownloadURL() {
        return downloadURL;
    }
}
