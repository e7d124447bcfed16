/*
 * Adds two fields to the inherited export record; callSuper = true makes equals and hashCode also
 * compare inherited fields.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.OrderExportDto;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class OrderExportRes extends OrderExportDto {

    private Boolean isSync;

    private Integer uploadStatus;


}
