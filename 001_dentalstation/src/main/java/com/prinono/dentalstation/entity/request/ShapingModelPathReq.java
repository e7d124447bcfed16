/*
 * Request body that carries an order, a workspace, per-tooth upload entries and storage path
 * configs; Lombok @Data generates the accessors, equals, hashCode and toString.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.entity.mongo.OrderStoragePathConfig;

import java.util.List;

import lombok.Data;

@Data
public class ShapingModelPathReq {
    private String orderId;
    private String workspace;
    private List<UploadModelDto> teeth;
    private List<OrderStoragePathConfig> list;

    @Data
    public static class UploadModelDto {
        /**
         * Each tooth entry keeps its own zip and picture names.
         */
        private String tooth;
        private String zipName;
        private String picName;
    }
}
