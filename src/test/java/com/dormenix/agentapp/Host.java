package com.dormenix.agentapp;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.NativeModule;
import com.dormenix.agentapp.download.DownloadManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

// The Android host's part under Robolectric: it runs the main looper while the app's callbacks arrive, keeps
// external storage where the app's static paths point, and reads and clicks what a screen shows.
public class Host {

    /** Robolectric gives each test another external storage folder; the app's static paths keep the first one. */
    public static void keepStorage() {
        File localPath = new File(DownloadManager.DOWNLOAD_PATH);
        ShadowEnvironment.setExternalStorageDirectory(localPath.getParentFile().getParentFile().toPath());
        localPath.mkdirs();
    }

    /** The native module that the app's React Native host created, as JS reaches it once the React context runs. */
    public static <T extends NativeModule> T nativeModule(Class<T> moduleClass) {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
        if (manager.getCurrentReactContext() == null) {
            manager.createReactContextInBackground();
        }
        return manager.getCurrentReactContext().getNativeModule(moduleClass);
    }

    /** Runs the main looper until the condition holds, at most for 20 seconds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The texts that the shown views of a tree hold, in order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : shownTextViews(root)) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /** Clicks the shown view that holds the text. */
    public static void click(View root, String text) {
        for (TextView view : shownTextViews(root)) {
            if (view.getText().toString().equals(text)) {
                view.performClick();
                return;
            }
        }
        fail("no " + text + " in " + texts(root));
    }

    private static List<TextView> shownTextViews(View view) {
        List<TextView> views = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return views;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            views.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(shownTextViews(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }
}
