/*
 * Groups one model's error codes by category, with one String list per category such as direction,
 * margin or mill.
 */
package com.prinono.dentalstation.entity.dto.upload;

import java.util.List;

import lombok.Data;

/**
 * 模型错误码，按类别分组
 */
@Data
public class CamAutoErrorModelDto {
    /** 模型id */
    private String id;
    /**
     * Each category list is null until it is set, so check it before reading.
     */
    private List<String> direction;
    private List<String> margin;
    private List<String> type;
    private List<String> mill;
    private List<String> pin;
    private List<String> position;
    private List<String> steady;
    private List<String> strategy;
    private List<String> other;
}
