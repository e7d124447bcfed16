/*
 * Mutable request holder with no custom logic. Lombok generates accessors, equals, hashCode,
 * toString and a no-argument constructor, and unlike StartIntraoralReq it does not implement
 * Serializable.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.RegistryDto;
import com.prinono.dentalstation.entity.entity.mongo.OrderStoragePathConfig;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StartMEReq {

    private String orderId;
    // 模型类型
    private Integer modelType;
    private String workspace;
    private String scanSourceId;
    private String scanSourcePath;
    /**
     * Boxed Integer, so it stays null instead of defaulting to zero when the caller leaves it
     * unset.
     */
    private Integer processFile;
    private String notationType;
    private List<RegistryDto> registryList;
    private Integer startVersion;
    private List<OrderStoragePathConfig> list;
}
