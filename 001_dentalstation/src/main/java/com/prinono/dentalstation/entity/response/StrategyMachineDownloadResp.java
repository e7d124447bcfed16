/*
 * Lombok data holder for a machine strategy dispatch: one file to write plus a list of strategy
 * download entries.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.WriteFileDto;

import java.util.List;

import lombok.Data;

/**
 * 机器策略下发
 *
 */

@Data
public class StrategyMachineDownloadResp {

    private WriteFileDto writeFileDto;

    private List<StrategyDownloadResp> strategyDownloads;
}
