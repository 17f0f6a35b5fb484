// Stand-in for React Native's ReadableMap (no JS engine runs here): a JS object handed to a native method.
package com.facebook.react.bridge;

public interface ReadableMap {
    String getString(String name);
}
