// Stand-in for Tencent MTA's StatConfig, an analytics service that is not rebuilt here: it keeps the setting only.
package com.tencent.stat;

public class StatConfig {
    private static boolean debugEnable;

    public static void setDebugEnable(boolean enable) {
        debugEnable = enable;
    }
}
