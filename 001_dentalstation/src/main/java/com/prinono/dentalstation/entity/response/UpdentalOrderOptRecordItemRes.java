/*
 * Order operation record response that adds a staff name and logo; callSuper makes equals and
 * hashCode also compare the inherited record fields.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.entity.mongo.UpdentalOrderOptRecord;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class UpdentalOrderOptRecordItemRes extends UpdentalOrderOptRecord {
    private String staffName;
    private String operationStaffLogo;
}
