package com.dormenix.agentapp;

// The Android host's part under Robolectric: it leaves nativeLibraryDir null, which SoLoader.init needs.
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = getCacheDir().getPath();
        super.onCreate();
    }
}
