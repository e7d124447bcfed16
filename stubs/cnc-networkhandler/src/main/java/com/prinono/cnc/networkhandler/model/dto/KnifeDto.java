// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.model.dto;

import lombok.Data;

@Data
public class KnifeDto {

    private Integer knifeNum;

    private Integer spare;

    private Integer usedTime;

    private Integer serviceLife;
}
