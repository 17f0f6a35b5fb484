package com.dormenix.agentapp.constants;

import android.content.Context;

public class FilePath {
    // the JS bundle update stays in the app's own storage, where no other app can replace it; set at start by init
    public static String LOCAL_PATH;
    public static final String ZIP_NAME = "bundle.zip";
    public static final String JS_BUNDLE_LOCAL_FILE = "index.android.bundle";
    public static String ZIP_LOCAL_PATH;
    public static String BUNDLE_PATH;
    public static String RN_VERSION_PATH;

    public static void init(Context context) {
        LOCAL_PATH = context.getDir("yqwb", Context.MODE_PRIVATE) + "/";
        ZIP_LOCAL_PATH = LOCAL_PATH + "/" + ZIP_NAME;
        BUNDLE_PATH = LOCAL_PATH + "/" + JS_BUNDLE_LOCAL_FILE;
        RN_VERSION_PATH = LOCAL_PATH + "/version.txt";
    }
}
