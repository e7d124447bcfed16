/*
 * Adds operation-log entries to the order DTO; callSuper makes equals and hashCode also compare
 * inherited fields.
 */
package com.prinono.dentalstation.entity.dto.updental;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class UpdentalOrderDetailDto extends UpdentalOrderDto {
    private List<UpdentalOrderOperationLogDto> orderOperationLogs;
}
