/*
 * Returns the annotation key unchanged, so it is used directly as the resource path.
 */
package com.prinono.dentalstation.frame.configreader;

public class DefaultSupplier implements ConfigKeySupplier {
    @Override
    public String getConfigKey(String key) {
        return key;
    }
}
