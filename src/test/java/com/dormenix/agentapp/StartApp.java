/*
 * Runs the whole app once against an update server that serves the release folder, and prints what
 * it observes instead of asserting anything: the build constants, the permissions MainActivity
 * asks for, the screen after waiting for an update, and the chosen JS bundle. Every permission is
 * granted and reported back to the activity as the system would report it. The wait then ends as
 * soon as RN_VERSION changes or the screen shows the new-version text.
 */
package com.dormenix.agentapp;

import android.Manifest;
import android.content.pm.PackageManager;

import com.facebook.react.ReactInstanceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import updateserver.UpdateServer;

import static org.robolectric.Shadows.shadowOf;

// The start: the app under Robolectric, its Android host, with the update server stand-in serving -Drelease (a folder).
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Without -Drelease the relative stubs/release folder is used, resolved against the
        // working directory.
        UpdateServer.serve(new File(System.getProperty("release", "stubs/release")).getAbsoluteFile());
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        System.out.println("started " + app.getClass().getSuperclass().getName() + ": VERSION_CODE " + MainApplication.VERSION_CODE
                + ", AGENT_BUILD " + MainApplication.AGENT_BUILD + ", BUNDLE_VERSION " + MainApplication.BUNDLE_VERSION
                + ", RN_VERSION " + MainApplication.RN_VERSION);

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("started " + activity.getClass().getName() + ", asking for "
                + String.join(", ", request.requestedPermissions));
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Granting in the shadow first makes later permission checks pass; the result callback
        // then tells the activity, with every entry marked granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

        // Taken as a snapshot so that a change made by an update can be detected.
        final int rnVersion = MainApplication.RN_VERSION;
        try {
            Host.idleUntil(() -> MainApplication.RN_VERSION != rnVersion
                    || Host.texts(activity.findViewById(android.R.id.content)).contains("有新版本"));
        } catch (AssertionError e) {
            System.out.println("no update shown");
        }
        System.out.println("screen shows: " + Host.texts(activity.findViewById(android.R.id.content))
                + (ShadowToast.getTextOfLatestToast() == null ? "" : ", toast " + ShadowToast.getTextOfLatestToast()));
        ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
        System.out.println("React Native bundle: " + manager.getJSBundleFile() + ", RN_VERSION " + MainApplication.RN_VERSION);
    }
}
