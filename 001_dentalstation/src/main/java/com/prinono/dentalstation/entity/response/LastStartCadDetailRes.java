/*
 * Lombok's @Data response holding one staff member's id, name, job number, logo string and numeric
 * CAD type.
 */
package com.prinono.dentalstation.entity.response;

import lombok.Data;

/**
 * @ClassName LastStartCadDetailRes
 */
@Data
public class LastStartCadDetailRes {
    private String staffId;
    private String staffName;
    private String staffJobNumber;
    private String staffLogo;
    private Integer cadType;
}
