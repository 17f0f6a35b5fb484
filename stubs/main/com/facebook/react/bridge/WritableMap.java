// Stand-in for React Native's WritableMap (no JS engine runs here): a map that native code hands back to JS.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putString(String key, String value);
}
