/*
 * Pairs an UploadTask with a file size, with accessors generated by Lombok.
 */
package com.prinono.dentalstation.entity.dto;

import com.prinono.dentalstation.entity.entity.mongo.UploadTask;

import lombok.Data;

@Data
public class CallbackDto {
    UploadTask uploadTask;

    Long fileSize;
}
