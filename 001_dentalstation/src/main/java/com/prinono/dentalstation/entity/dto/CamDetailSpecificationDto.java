/*
 * Pairs a collet id with its specification text in a plain Lombok data holder.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class CamDetailSpecificationDto {

    private Integer colletId;

    private String specification;
}
