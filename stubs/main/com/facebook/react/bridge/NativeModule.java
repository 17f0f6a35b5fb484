// Stand-in for React Native's NativeModule (no JS engine runs here): a native object that JS calls by its name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
