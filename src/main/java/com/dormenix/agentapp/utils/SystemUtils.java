/*
 * Reads manifest meta-data of the running package, at application level or for one activity. The
 * helpers differ in their fallback: getStringMeta gives null, getIntMeta 0, getMetaInApplication
 * an empty string when the lookup throws, and metaDataInActivity null.
 */
package com.dormenix.agentapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class SystemUtils {

    /**
     * Returns null if the package lookup throws; both helpers below check for that.
     */
    public static Bundle getBundle(Context ctx) {
        Bundle bundle;
        try {
            ApplicationInfo appInfo = ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            bundle = appInfo.metaData;
        } catch (Exception e) {
            e.printStackTrace();
            bundle = null;
        }
        return bundle;
    }

    public static String getStringMeta(Context ctx, String meta) {
        Bundle bundle = getBundle(ctx);
        if (bundle == null) {
            return null;
        }
        return bundle.getString(meta);
    }

    public static int getIntMeta(Context ctx, String meta) {
        Bundle bundle = getBundle(ctx);
        if (bundle == null) {
            return 0;
        }
        // Bundle.getInt gives 0 when the key is absent or not stored as an int.
        return bundle.getInt(meta);
    }

    public static String getMetaInApplication(Context ctx, String meta) {
        String value;
        try {
            ApplicationInfo appInfo = ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            // If the application has no meta-data bundle, this call throws, and the catch returns
            // "".
            value = appInfo.metaData.getString(meta);
        } catch (Exception e) {
            e.printStackTrace();
            value = "";
        }
        return value;
    }

    public static String metaDataInActivity(Activity activity, String key) {
        String value = null;
        try {
            // Looks up by the activity's own component name, so only meta-data declared on that
            // activity entry is found, not application-level entries.
            ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = activityInfo.metaData;
            if (bundle != null)
                value = bundle.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return value;
    }
}
