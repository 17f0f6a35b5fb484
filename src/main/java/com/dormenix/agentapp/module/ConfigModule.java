/*
 * Gives JavaScript the app's business id, read from the AGENT_ID manifest meta-data entry and
 * resolved as a map with a businessId key.
 */
package com.dormenix.agentapp.module;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class ConfigModule extends ReactContextBaseJavaModule  {
    /**
     * Fallback used when the AGENT_ID entry is absent or the package lookup fails.
     */
    private String defaultValue = "R1IgI0AGXbQ3Y";
    private String AGENT_ID = "AGENT_ID";
    private Context context;

    public ConfigModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = getReactApplicationContext();
    }

    /**
     * A missing key falls back to defaultValue through getString's default argument, and a
     * NameNotFoundException still resolves the promise with defaultValue, so the caller sees no
     * rejection in either case.
     */
    @ReactMethod
    public void getBusinessId(Promise promise) {
        WritableMap map = Arguments.createMap();
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            map.putString("businessId", appInfo.metaData.getString(AGENT_ID, defaultValue));

            promise.resolve(map);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            map.putString("businessId", defaultValue);
            promise.resolve(map);
        }

    }

    @Override
    public String getName() {
        return "ConfigModule";
    }
}
