/*
 * Strategy download message extended with local and MinIO locations and a strategy id; Lombok's
 * equals and hashCode compare only these added fields.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.strategy.StrategyDownloadDto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 *策略下发消息
 *
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class StrategyDownloadResp extends StrategyDownloadDto {

    private String localPath;
    private String minioPath;
    private String minioBucket;
    private Integer strategyId;

}
