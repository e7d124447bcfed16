package com.prinono.dentalstation.entity.entity.sys;

import lombok.Data;

/**
 * 口外颌架，name 即开始CAD时传的 exoArticulator
 */
@Data
public class ExoArticulator {
    /**
     * id
     */
    private Integer id;

    /**
     * 颌架名称
     */
    private String name;
}
