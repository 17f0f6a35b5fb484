/*
 * Collects the permissions the app has not yet been granted and asks for all of them in one system
 * request. Static helpers read the result arrays that come back to the activity. Call add for each
 * permission, chaining since it returns the same object, then call request with an activity and
 * one of the REQUEST_ constants; the grant results then reach the activity's permission callback,
 * where verifyPermissions checks them.
 */
package com.dormenix.agentapp.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

public class RuntimePermissions {
    /**
     * Holds only permissions that were not granted when added, in insertion order, which becomes
     * the order of the request array.
     */
    private ArrayList<String> list = new ArrayList<>(3);
    private Context context;

    public static final int REQUEST_DEFAULT = 1;
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 2;
    public static final int REQUEST_READ_EXTERNAL_STORAGE = 3;
    public static final int REQUEST_READ_PHONE_STATE = 4;

    public RuntimePermissions(Context context) {
        this.context = context;
    }
    public boolean check(String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public RuntimePermissions add(String permission) {
        if (!check(permission)) {
            list.add(permission);
        }
        return this;
    }

    public boolean request(Activity activity, int requestCode) {
        // Returns false without showing a dialog when every added permission was already granted,
        // so the caller can carry on at once.
        if (list.size() == 0) {
            return false;
        } else {
            String[] permissions = new String[list.size()];
            for (int i = 0; i < permissions.length; i++) {
                permissions[i] = list.get(i);
            }
            ActivityCompat.requestPermissions(activity,
                    permissions,
                    requestCode);
            return true;
        }
    }

    private static boolean requestPermissionsResult(int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only if there is at least one result and all of them are granted; an empty array counts
     * as denied.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

}
