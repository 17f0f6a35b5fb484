// Stand-in for Tencent MTA's StatCrashReporter, an analytics service that is not rebuilt here: it keeps the settings
// only and reports nothing.
package com.tencent.stat;

import android.content.Context;

public class StatCrashReporter {
    private static final StatCrashReporter instance = new StatCrashReporter();
    private boolean javaCrashHandlerStatus;
    private boolean jniNativeCrashStatus;

    public static StatCrashReporter getStatCrashReporter(Context context) {
        return instance;
    }

    public void setJavaCrashHandlerStatus(boolean status) {
        javaCrashHandlerStatus = status;
    }

    public void setJniNativeCrashStatus(boolean status) {
        jniNativeCrashStatus = status;
    }
}
