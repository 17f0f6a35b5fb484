/*
 * Robolectric checks of app start-up. The first test checks three build constants, builds
 * MainActivity, and expects the React context to hold the three native modules and a permission
 * request with code 1. The second test changes storage permission, the downloaded bundle file and
 * RN_VERSION. After each change it recreates the React context to see which bundle the host chose.
 * It then reruns the application's onCreate to see how RN_VERSION is read from the version file.
 */
package com.dormenix.agentapp;

import android.Manifest;
import android.os.Environment;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.dormenix.agentapp.constants.FilePath;
import com.dormenix.agentapp.module.AlipayModule;
import com.dormenix.agentapp.module.ConfigModule;
import com.dormenix.agentapp.module.DownloadModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartReadsMetaDataCreatesModulesAndAsksPermissions() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertEquals(1, MainApplication.VERSION_CODE);
        assertEquals(10, MainApplication.AGENT_BUILD);
        assertEquals(2, MainApplication.BUNDLE_VERSION);

        // setup() takes the activity through create, start and resume, after which the React
        // context is expected to exist.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ReactContext reactContext = app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        assertNotNull(reactContext.getNativeModule(AlipayModule.class));
        assertNotNull(reactContext.getNativeModule(ConfigModule.class));
        assertNotNull(reactContext.getNativeModule(DownloadModule.class));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        // The order of the two permissions is part of the assertion.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
                request.requestedPermissions);
    }

    @Test
    public void bundleChoiceTakesTheDownloadedBundleOnlyWhenPermittedPresentAndNewer() throws IOException {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
        File bundle = new File(FilePath.BUNDLE_PATH);
        bundle.getParentFile().mkdirs();
        // The bundle path is static and shared with other tests, so any file left behind is
        // removed first.
        bundle.delete();
        // 3 is above the BUNDLE_VERSION of 2 asserted in the first test, so in the first three
        // cases only permission and the file's presence decide the choice.
        MainApplication.RN_VERSION = 3;

        manager.recreateReactContextInBackground();
        assertEquals("no storage permission", ReactInstanceManager.BUILT_IN_BUNDLE, manager.getJSBundleFile());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        manager.recreateReactContextInBackground();
        assertEquals("no downloaded bundle", ReactInstanceManager.BUILT_IN_BUNDLE, manager.getJSBundleFile());

        write(bundle, "bundle");
        manager.recreateReactContextInBackground();
        assertEquals(FilePath.BUNDLE_PATH, manager.getJSBundleFile());

        // 2 against 2 is not newer, so the built-in bundle is chosen again.
        MainApplication.RN_VERSION = MainApplication.BUNDLE_VERSION;
        manager.recreateReactContextInBackground();
        assertEquals("not newer than the built-in bundle", ReactInstanceManager.BUILT_IN_BUNDLE, manager.getJSBundleFile());

        // RN_VERSION comes from version.txt at start, never below BUNDLE_VERSION
        write(new File(FilePath.RN_VERSION_PATH), "\n7\n");
        app.onCreate();
        assertEquals(7, MainApplication.RN_VERSION);
        write(new File(FilePath.RN_VERSION_PATH), "1");
        app.onCreate();
        assertEquals(MainApplication.BUNDLE_VERSION, MainApplication.RN_VERSION);

        // a bundle and version file on shared storage, where other apps can write, are not the app's own
        Host.keepStorage();
        File shared = new File(Environment.getExternalStorageDirectory(), "yqwb/apps");
        write(new File(shared, FilePath.JS_BUNDLE_LOCAL_FILE), "bundle");
        write(new File(shared, "version.txt"), "9");
        app.onCreate();
        assertEquals(MainApplication.BUNDLE_VERSION, MainApplication.RN_VERSION);
    }

    /**
     * Overwrites the file with the text; the parent folder must already exist.
     */
    static void write(File file, String text) throws IOException {
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }
}
