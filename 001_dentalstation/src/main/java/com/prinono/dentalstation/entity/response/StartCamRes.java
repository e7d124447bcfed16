/*
 * Response holder with a single WriteFileDto rather than a list, plus exe start data, callback
 * JSON paths, two flags and a staff name.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.ExeStartDto;
import com.prinono.dentalstation.entity.dto.WriteFileDto;

import java.util.List;

import lombok.Data;

@Data
public class StartCamRes {
    private WriteFileDto writeFile;

    private ExeStartDto exeStart;

    private List<String> callBackJsonAbsolutePath;

    /**
     * Starts as false when never set, though the generated setter still accepts null.
     */
    private Boolean typesetting = Boolean.FALSE;

    private Boolean isAutoCam;

    private String staffName;
}
