/*
 * Exposes up3d.env, reading it again from FileConfig's properties on every getEnv call.
 */
package com.prinono.dentalstation.frame.config;

import com.prinono.dentalstation.frame.fileconfig.FileConfig;

import org.springframework.context.annotation.Configuration;

@Configuration
public class Up3dConfig {

    public String getEnv() {
        return FileConfig.getConfig().getProperty("up3d.env");
    }

}
