package com.prinono.dentalstation.entity.dto;

import java.util.List;

import lombok.Data;

@Data
public class CncUdpScanDto {
    private String ip; //ip
    /**
     * A primitive int, so a port that is never set reads as 0, never null.
     */
    private int port; // 端口
    private String hostname; // CNC主机的名称
    private String connectedHostname; // CNC主机连接的服务器名称
    private Boolean isConnectedLocal;// 是否连接本机
    private String type;// 设备类型
    private String ver;// 版本信息
    private String cncMark;// CNC标识
    private List<CncUdpScanEquipmentDto> equipments; // CNC的设备信息列表
}
