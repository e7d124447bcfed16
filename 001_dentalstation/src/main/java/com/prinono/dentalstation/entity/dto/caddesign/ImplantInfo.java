/*
 * Lombok @Data holder linking an implant type, unit uuid and file name to an implant library.
 */
package com.prinono.dentalstation.entity.dto.caddesign;

import java.io.Serializable;

import lombok.Data;

@Data
public class ImplantInfo implements Serializable {

    private Integer implantType;

    private String implantUnitUuid;

    private String filename;

    private ImplantLibrary implantLibrary;

}
