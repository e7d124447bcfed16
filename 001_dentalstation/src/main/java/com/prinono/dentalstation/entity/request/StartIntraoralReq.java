/*
 * Mutable request holder. Lombok @Data generates getters, setters, equals, hashCode and toString,
 * and @NoArgsConstructor adds the empty constructor used to build and fill it.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.RegistryDto;
import com.prinono.dentalstation.entity.entity.mongo.OrderStoragePathConfig;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StartIntraoralReq implements Serializable {
    /**
     * Fixed serialization id, so adding or changing fields does not make older serialized forms
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String orderId;
    private String workspace;
    private List<RegistryDto> registryList;
    /**
     * startVersion is a String here but an Integer in the other start requests.
     */
    private String startVersion;
    private String startHostId;
    private List<String> preScanItem;
    private List<OrderStoragePathConfig> list;
}
