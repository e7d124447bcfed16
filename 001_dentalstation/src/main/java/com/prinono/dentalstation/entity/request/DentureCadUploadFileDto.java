/*
 * Wraps a list of CAD file descriptions so they travel as one group.
 */
package com.prinono.dentalstation.entity.request;

import java.util.List;

import lombok.Data;

@Data
public class DentureCadUploadFileDto {

    List<DentureCadFileDto> files;
}
