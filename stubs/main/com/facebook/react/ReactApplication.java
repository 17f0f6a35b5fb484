// Stand-in for React Native's ReactApplication (no JS engine runs here): the application that owns a ReactNativeHost.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
