/*
 * Treats the key as a property name in server.properties and returns its value, or null when the
 * property is absent.
 */
package com.prinono.dentalstation.frame.configreader;

import com.prinono.dentalstation.frame.fileconfig.FileConfig;

public class FileConfigKeySupplier implements ConfigKeySupplier {
    @Override
    public String getConfigKey(String key) {
        return FileConfig.getConfig().getProperty(key);
    }
}
