/*
 * Order operation record extended with extra response fields; equals and hashCode also compare the
 * inherited OrderOperation fields because of callSuper.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.entity.mongo.OrderOperation;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class OrderOptItemResp extends OrderOperation {

    //操作员工信息
    private String operationStaffLogo;

    private String designParamName;
}
