// Stand-in for Tencent MTA's StatService, an analytics service that is not rebuilt here: nothing is counted or sent.
package com.tencent.stat;

import android.app.Application;

public class StatService {
    public static void registerActivityLifecycleCallbacks(Application application) {
    }
}
