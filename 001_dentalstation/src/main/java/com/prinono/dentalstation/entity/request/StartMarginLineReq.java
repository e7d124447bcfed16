/*
 * Plain request holder. Lombok supplies its accessors, equals, hashCode, toString and an empty
 * constructor.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.RegistryDto;
import com.prinono.dentalstation.entity.entity.mongo.OrderStoragePathConfig;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StartMarginLineReq {
    private String orderId;
    private String workspace;
    private String scanSourcePath;
    private List<RegistryDto> registryList;
    /**
     * Integer, so it stays null when the caller leaves it out.
     */
    private Integer startVersion;
    private List<OrderStoragePathConfig> list;
}
