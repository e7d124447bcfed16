/*
 * Response pairing model id strings with local model file records, with accessors generated by
 * Lombok @Data.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.LocalFileDto;

import java.util.List;

import lombok.Data;

@Data
public class CamOldModelRes {
    
    private List<String> modelIds;
    
    private List<LocalFileDto> modelFileList;

}
