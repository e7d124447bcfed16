/*
 * Holds two local file path strings; Lombok @Data generates getters, setters, equals, hashCode and
 * toString.
 */
package com.prinono.dentalstation.util.model;

import lombok.Data;

@Data
public class TransPlyDto {
    private String plyLocalPath;
    private String imgLocalPath;
}
