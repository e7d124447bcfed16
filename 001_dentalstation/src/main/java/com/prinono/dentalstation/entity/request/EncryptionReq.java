/*
 * Request body with a single string field named encryption.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class EncryptionReq {
    private String encryption;
}
