/*
 * Exposes two JavaScript calls: open launches DownloadableManagerActivity, and download wraps the
 * passed map in a Downloadable and starts it through the shared DownloadManager.
 */
package com.dormenix.agentapp.module;

import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.dormenix.agentapp.download.DownloadManager;
import com.dormenix.agentapp.download.Downloadable;
import com.dormenix.agentapp.download.DownloadableManagerActivity;

public class DownloadModule extends ReactContextBaseJavaModule
{
    public DownloadModule(ReactApplicationContext reactContext)
    {
        super(reactContext);
    }

    @ReactMethod
    public void open()
    {
        final Intent intent = new Intent(getReactApplicationContext(), DownloadableManagerActivity.class);
        // The application context is not an Activity, so Android requires FLAG_ACTIVITY_NEW_TASK
        // to start an activity from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getReactApplicationContext().startActivity(intent);
    }

    @ReactMethod
    public void download(ReadableMap readableMap)
    {
        Downloadable downloadable = new Downloadable(readableMap);
        DownloadManager manager = DownloadManager.getInstance();
        // init runs before each start, so the manager has a context even when download is the
        // first call made.
        manager.init(getReactApplicationContext());
        manager.start(downloadable);
    }

    @Override
    public String getName()
    {
        return "DownloadModule";
    }
}
