/*
 * Identifies a staff member who is online and the IP address they connect from.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * 在线员工
 */
@Data
public class OnlineStaffDto {
    private String id;
    private String jobNumber;
    private String staffName;
    private String ip;
}
