/*
 * Response holding a print warning flag and its entries; Lombok @Data generates the accessors.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.OrderTechGoBackWarningDto;

import java.util.List;

import lombok.Data;

@Data
public class OrderTechGoBackWarningRes {

    /**
     * 是否警告
     * 0-正常打印
     * 1-警告打印
     */
    Integer warning;

    /**
     * Entries returned alongside the warning flag.
     */
    List<OrderTechGoBackWarningDto> ncList;

}
