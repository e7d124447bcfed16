/*
 * Carries three cloud paths: the upper and lower wave pictures and the wave sheet.
 */
package com.prinono.dentalstation.entity.response;

import lombok.Data;

@Data
public class WavySheetCloudPathRes {
    private String upperWavePictureCloudPath;
    private String lowerWavePictureCloudPath;
    private String waveSheetCloudPath;
}
