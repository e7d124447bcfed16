/*
 * Carries one connected hotspot client's IP address alongside the staff id and name.
 */
package com.prinono.dentalstation.entity.response;

import lombok.Data;

@Data
public class ConnectedHotSpotResp {
    private String staffId;
    private String clientIp;
    private String staffName;
}
