package com.prinono.dentalstation.frame.model;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 分页查询参数
 */
@Data
public class PageQuery<T> {

    /**
     * 当前页
     */
    private Integer current;

    /**
     * 每页条数
     */
    private Integer size;

    /**
     * 查询条件
     */
    private T filter;

    /**
     * 排序，never null: a missing or null list in the request stays empty
     */
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private List<SortModel> sort = new ArrayList<>();

}
