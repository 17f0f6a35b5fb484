/*
 * Hosts the React screen named AgentApp and, at startup, turns on analytics lifecycle tracking and
 * both Java and native crash reporting, then asks for storage and phone-state permissions. Update
 * checks start only once storage write access is known to be granted: directly from onCreate if
 * the check already passes, otherwise from the permission callback after the user grants it. The
 * apk checker is given the RN checker as its next checker, and only the apk checker is started.
 */
package com.dormenix.agentapp;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatCrashReporter;
import com.tencent.stat.StatService;
import com.dormenix.agentapp.app.RuntimePermissions;
import com.dormenix.agentapp.download.DownloadManager;
import com.dormenix.agentapp.update.ApkUpdateChecker;
import com.dormenix.agentapp.update.RNUpdateChecker;
import com.dormenix.agentapp.update.UpdateChecker;

public class MainActivity extends ReactActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatConfig.setDebugEnable(false);
        StatService.registerActivityLifecycleCallbacks(getApplication());
        StatCrashReporter.getStatCrashReporter(getApplicationContext()).setJavaCrashHandlerStatus(true);
        StatCrashReporter.getStatCrashReporter(getApplicationContext()).setJniNativeCrashStatus(true);
        // The same helper queues both permissions into one request under REQUEST_DEFAULT and also
        // answers the check below; the outcome of that request arrives later in
        // onRequestPermissionsResult.
        RuntimePermissions runtimePermissions = new RuntimePermissions(this);
        runtimePermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .add(Manifest.permission.READ_PHONE_STATE)
                .request(this, RuntimePermissions.REQUEST_DEFAULT);
        if (runtimePermissions.check(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            update();
        }
    }

    private void update() {
        // A fresh pair of checkers is built on each call; the RN checker receives the React
        // instance manager, while the apk checker receives null.
        UpdateChecker rnUpdateChecker = new RNUpdateChecker();
        rnUpdateChecker.init(this, getReactInstanceManager());

        UpdateChecker apkUpdateChecker = new ApkUpdateChecker();
        apkUpdateChecker.init(this, null);

        apkUpdateChecker.setNextUpdateChecker(rnUpdateChecker);
        apkUpdateChecker.check();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RuntimePermissions.REQUEST_DEFAULT:
                // Permissions and grantResults are parallel arrays, so index i pairs a name with
                // its outcome; the inner break leaves the loop once the storage grant is handled,
                // and the outer break ends the case whether or not it was found.
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            DownloadManager.getInstance().createDownloadPath();
                            update();
                            break;
                        }
                    }
                }
                break;
            case RuntimePermissions.REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The download directory is created here, but unlike the default request no
                    // update check is started.
                    DownloadManager.getInstance().createDownloadPath();
                }
                break;
            case RuntimePermissions.REQUEST_READ_PHONE_STATE:
                break;
        }
    }

    @Override
    protected String getMainComponentName() {
        return "AgentApp";
    }
}
