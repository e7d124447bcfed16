/*
 * Key strings for CAD model, simplified model, picture and temporary paths within task content.
 */
package com.prinono.dentalstation.entity.constants;

public class TaskContentKey {
    public static final String CAD_MODEL_PATH = "cadModelPath";
    public static final String CAD_SIMPLE_PATH = "cadSimplePath";
    public static final String CAD_PIC_PATH = "cadPicPath";
    public static final String CAD_TEMP_PATH = "cadTempPath";
}
