/*
 * Registers three native modules with React Native: when the bridge asks this package for its
 * modules, it builds an Alipay, a config and a download module, each bound to the given React
 * application context.
 */
package com.dormenix.agentapp;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.dormenix.agentapp.module.AlipayModule;
import com.dormenix.agentapp.module.ConfigModule;
import com.dormenix.agentapp.module.DownloadModule;

import java.util.Arrays;
import java.util.List;

public class ReactPackageManage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(
                new AlipayModule(reactContext),
                new ConfigModule(reactContext),
                new DownloadModule(reactContext)
        );
    }
}
