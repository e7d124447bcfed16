package com.prinono.dentalstation.frame.forest;

import com.dtflys.forest.callback.AddressSource;
import com.dtflys.forest.http.ForestAddress;
import com.dtflys.forest.http.ForestRequest;
import com.prinono.dentalstation.frame.config.Up3dConfig;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @description:
 *  base url改为变量
 */
@Component
public class Up3dAddressSource implements AddressSource {
    @Autowired
    private Up3dConfig up3dConfig;

    private String schema;
    private String host;

    /**
     * Runs once, so a change to the environment name later in the process is not picked up.
     */
    @PostConstruct
    public void init() {
        String env = up3dConfig.getEnv();
        schema = env.contains("dev") ? "http" : "https";
        // For example, env "dev1" gives http with host "dev1" plus the fixed domain suffix, while
        // "prod" gives https.
        host = env + ".remote-platform.example";
    }

    @Override
    public ForestAddress getAddress(ForestRequest forestRequest) {
        return new ForestAddress(schema, host, null);
    }
}
