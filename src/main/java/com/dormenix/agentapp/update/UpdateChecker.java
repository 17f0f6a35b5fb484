/*
 * Contract for update checkers: init with the activity and React manager, then call check;
 * setNextUpdateChecker lets checkers be chained. DOWNLOAD_PATH is a shared apk path on external
 * storage.
 */
package com.dormenix.agentapp.update;

import android.app.Activity;
import android.os.Environment;

import com.facebook.react.ReactInstanceManager;

public interface UpdateChecker {
    String DOWNLOAD_PATH = Environment.getExternalStorageDirectory() + "/yqwb/apps/app.apk";

    void check();

    void setNextUpdateChecker(UpdateChecker updateChecker);

    void init(Activity context, ReactInstanceManager reactInstanceManager);
}
