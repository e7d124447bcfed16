/*
 * Request pairing a Long order id with one AICrownGenerateParameterDto each for crown, inlay and
 * veneer.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.AICrownGenerateParameterDto;

import lombok.Data;

@Data
public class GenAiCrownReq {

    private Long orderId;

    private AICrownGenerateParameterDto crown;

    private AICrownGenerateParameterDto inlay;

    private AICrownGenerateParameterDto veneer;
    
}
