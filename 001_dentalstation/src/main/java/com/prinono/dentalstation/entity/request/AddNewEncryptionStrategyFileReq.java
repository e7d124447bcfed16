/*
 * Pairs one strategy id with one pavilion file description; Lombok @Data generates the accessors,
 * equals, hashCode and toString.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.strategy.StrategyPavilionFileDto;

import lombok.Data;

@Data
public class AddNewEncryptionStrategyFileReq {

    private Integer strategyId;

    private StrategyPavilionFileDto strategyPavilionFileDto;
}
