/*
 * Request naming the one specification to make the default.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * <p>
 * 设置默认规格
 * </p>
 *
 */
@Data
public class SetDefaultSpecificationReq {
    private String specificationId;
}
