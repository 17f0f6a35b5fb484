// Stand-in for React Native's Arguments (no JS engine runs here): makes the maps that pass between JS and native code.
package com.facebook.react.bridge;

import java.util.HashMap;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    private static class JavaOnlyMap implements WritableMap {
        private final HashMap<String, String> values = new HashMap<>();

        @Override
        public String getString(String name) {
            return values.get(name);
        }

        @Override
        public void putString(String key, String value) {
            values.put(key, value);
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
