/*
 * Wraps a paged request: the current page and page size, a filter of any type T, and the sort
 * orders.
 */
package com.prinono.dentalstation.entity.dto.updental;

import java.util.List;

import lombok.Data;

/**
 * 分页请求
 */
@Data
public class UpdentalPageDto<T> {
    private Integer current;
    private Integer size;
    private T filter;
    private List<UpdentalSortDto> orders;
}
