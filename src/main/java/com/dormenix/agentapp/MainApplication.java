/*
 * Sets up process-wide state before any screen appears: native library loading, the download
 * manager, the image loader, and four static version numbers read from manifest metadata and a
 * version file. The nested React host then uses those numbers to choose which JavaScript bundle to
 * load, so onCreate must have run before the host asks for the bundle file. The host also
 * registers the native packages and turns developer support off.
 */
package com.dormenix.agentapp;

import android.Manifest;
import android.app.Application;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDexApplication;

import codes.simen.IMEI.IMEI;

import com.BV.LinearGradient.LinearGradientPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.dormenix.agentapp.app.RuntimePermissions;
import com.dormenix.agentapp.constants.FilePath;
import com.dormenix.agentapp.download.DownloadManager;
import com.dormenix.agentapp.utils.ReadRNVersion;
import com.dormenix.agentapp.utils.SystemUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class MainApplication extends MultiDexApplication implements ReactApplication {

    /**
     * Each of these is set once by onCreate and read as a plain static; before that, each holds
     * zero.
     */
    public static int VERSION_CODE;
    public static int AGENT_BUILD;
    public static int BUNDLE_VERSION;
    public static int RN_VERSION;//rn版本信息来自version文件

    private ReactNativeHost mReactNativeHost = new MyReactNativeHost(this);

    @Override
    public void onCreate() {
        super.onCreate();
        SoLoader.init(this, false);
        DownloadManager.getInstance().init(this);
        initImageLoader();
        VERSION_CODE = SystemUtils.getIntMeta(this, "VERSION_CODE");
        AGENT_BUILD = SystemUtils.getIntMeta(this, "AGENT_BUILD");
        BUNDLE_VERSION = SystemUtils.getIntMeta(this, "BUNDLE_VERSION");
        FilePath.init(this);
        // FilePath.init must run first because RN_VERSION_PATH comes from it. After the floor
        // below, RN_VERSION is never less than BUNDLE_VERSION; for example, with BUNDLE_VERSION 5,
        // a file value of 3 becomes 5, while 7 stays 7.
        RN_VERSION = ReadRNVersion.getRnVersion(FilePath.RN_VERSION_PATH);
        //rn版本低于apk版本时，取apk版本信息
        if (RN_VERSION < BUNDLE_VERSION) {
            RN_VERSION = BUNDLE_VERSION;
        }
    }

    /**
     * Builds one global loader configuration: thread priority NORM_PRIORITY 5 minus 2 gives 3, the
     * disk cache holds 50 * 1024 * 1024 = 52,428,800 bytes under MD5-derived file names, the
     * newest queued task runs first, and the default display options cache in both memory and
     * disk.
     */
    @SuppressWarnings("deprecation")
    private void initImageLoader() {
        /**
         * 配置显示图片的属性
         */
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);

        /**
         * 获取缓存路径
         */
        StorageUtils.getCacheDirectory(MainApplication.this);

        /**
         * 写ImageLoaderConfiguration
         */
        ImageLoaderConfiguration.Builder configuration = new ImageLoaderConfiguration.Builder(this);
        /**
         * 设置线程的优先级
         */
        configuration.threadPriority(Thread.NORM_PRIORITY - 2);
        /**
         * 设置是否支持对同一张图片进行多个尺寸的缓存处理
         */
        configuration.denyCacheImageMultipleSizesInMemory();
        /**
         * 设置缓存策略，MD5策略
         */
        configuration.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        /**
         * 设置文件的缓存大小
         */
        configuration.diskCacheSize(50 * 1024 * 1024);
        /**
         * 设置任务处理顺序，后进先出
         */
        configuration.tasksProcessingOrder(QueueProcessingType.LIFO);
        /**
         * 设置图片的设置
         */
        configuration.defaultDisplayImageOptions(builder.build());

        configuration.writeDebugLogs();
        /**
         * 全局初始化
         */
        ImageLoader.getInstance().init(configuration.build());
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    private class MyReactNativeHost extends ReactNativeHost {
        MyReactNativeHost(Application application) {
            super(application);
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Arrays.asList returns a fixed-size list, so the returned value cannot be appended
            // to; a new native package has to be added to this argument list.
            return Arrays.asList(
                    new MainReactPackage(),
                    new IMEI(), //device info
                    new RNDeviceInfo(), //device info
                    new ReactPackageManage(),//rn->java
                    new LinearGradientPackage()
            );
        }

        @Nullable
        @Override
        protected String getJSBundleFile() {
            // The downloaded bundle is considered only when storage write access is granted and
            // the file exists; each failing test falls back to the packaged bundle through the
            // superclass.
            RuntimePermissions runtimePermissions = new RuntimePermissions(MainApplication.this);
            boolean flag = runtimePermissions.check(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!flag) {
                return super.getJSBundleFile();
            }

            File file = new File(FilePath.BUNDLE_PATH);
            if (!file.exists()) {
                return super.getJSBundleFile();
            }

            // Because onCreate raised RN_VERSION to at least BUNDLE_VERSION, this branch is taken
            // only when the two are equal; with BUNDLE_VERSION 5 and a version file of 7, the
            // downloaded path is returned instead.
            if (RN_VERSION <= BUNDLE_VERSION) {
                // 原有的bundle版本大于等于热更新下来的版本，直接用原有的bundle
                return super.getJSBundleFile();
            }
            return FilePath.BUNDLE_PATH;
        }

        @Override
        public boolean getUseDeveloperSupport() {
            // With developer support off, the bundle comes from getJSBundleFile rather than a
            // development server.
            return false;
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    }
}
