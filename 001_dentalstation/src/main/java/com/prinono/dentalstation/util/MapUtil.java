/*
 * Helpers for building HashMaps: a one-entry map, or a fluent ChainMap started by hashMapChain
 * whose addEntry variants can skip an entry based on a condition.
 */
package com.prinono.dentalstation.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class MapUtil {

    public static <K,V> Map<K, V> singleMap(K key, V value) {
        Map<K, V> m = new HashMap<>();
        m.put(key, value);
        return m;
    }

    public static class ChainMap<K,V> {
        private final Map<K,V> map = new HashMap<>();

        private ChainMap(){}

        public ChainMap<K,V> addEntry(K key, V val) {
            this.map.put(key, val);
            return this;
        }

        public ChainMap<K,V> addEntry(boolean condition, K key, V val) {
            if (condition) this.map.put(key, val);
            return this;
        }

        /**
         * The supplier runs only when condition is true, so values for skipped keys are never
         * computed. The assert is checked only when assertions are enabled.
         */
        public ChainMap<K,V> addEntry(boolean condition, K key, Supplier<V> sv) {
            assert sv != null;
            if (condition) this.map.put(key, sv.get());
            return this;
        }

        /**
         * This returns the builder's own map rather than a copy, so later addEntry calls on the
         * same chain still change it.
         */
        public Map<K,V> build() {
            return this.map;
        }
    }

    public static <K,V> ChainMap<K,V> hashMapChain() {
        return new ChainMap<>();
    }
}
