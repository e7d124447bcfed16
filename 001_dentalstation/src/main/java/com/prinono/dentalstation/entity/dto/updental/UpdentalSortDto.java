/*
 * Holds the column to sort by and its sort direction.
 */
package com.prinono.dentalstation.entity.dto.updental;

import lombok.Data;

@Data
public class UpdentalSortDto {
    //排序字段
    private String column;
    //true升序，false倒序
    private Boolean asc;
}
