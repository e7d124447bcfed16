/*
 * Pairs a refusal reason's text with its Long id.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * 拒单常用原因
 */
@Data
public class UpdentalOrderRefusePhraseDto {
    private Long id;
    private String reason;
}
