// Stand-in for React Native's ReactInstanceManager (no JS engine runs here): creating the React context asks each
// package of the host for its native modules with one ReactApplicationContext, and loads (records) the bundle file
// that the host names at that moment.
package com.facebook.react;

import android.app.Activity;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

public class ReactInstanceManager {
    public static final String BUILT_IN_BUNDLE = "assets://index.android.bundle";

    private final ReactNativeHost host;
    private ReactApplicationContext currentReactContext;
    private Activity currentActivity;
    private String jsBundleFile;

    ReactInstanceManager(ReactNativeHost host) {
        this.host = host;
    }

    public void createReactContextInBackground() {
        recreateReactContextInBackground();
    }

    public void recreateReactContextInBackground() {
        String bundleFile = host.getJSBundleFile();
        ReactApplicationContext reactContext = new ReactApplicationContext(host.getApplication());
        reactContext.setCurrentActivity(currentActivity);
        for (ReactPackage reactPackage : host.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                reactContext.addNativeModule(module);
            }
        }
        jsBundleFile = bundleFile == null ? BUILT_IN_BUNDLE : bundleFile;
        currentReactContext = reactContext;
    }

    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    /** The bundle that the current React context loaded. */
    public String getJSBundleFile() {
        return jsBundleFile;
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
        if (currentReactContext != null) {
            currentReactContext.setCurrentActivity(activity);
        }
    }
}
