/*
 * Carries one common phrase's id, text and last update time.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * 常用语，系统常用语 id 小于 0
 */
@Data
public class CommonPhraseDto {
    private String id;
    private String content;
    private Long gmtUpdate;
}
