/*
 * Export request that names the target server and the order numbers to export.
 */
package com.prinono.dentalstation.entity.request;

import java.util.List;

import lombok.Data;

@Data
public class ExecuteExportReq {

    private String targetServer;

    private List<String> orderNumList;

}
