/*
 * Lombok data holder that pairs a finish material with a system material; aliases sit in a Set, so
 * repeated names collapse.
 */
package com.prinono.dentalstation.entity.dto;

import java.util.Set;

import lombok.Data;

/**
 * 打印策略完成对象
 */
@Data
public class CadCamFinishDto {
    private Integer finishMaterialId;
    private String finishMaterialName;
    private Integer sysMaterialId;
    private String sysMaterialName;
    private Set<String> alias;
}
