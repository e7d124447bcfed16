/*
 * Holds a model ID list, a token string and an OnlineAuthDto together, with accessors generated by
 * Lombok @Data.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.OnlineAuthDto;

import java.util.List;

import lombok.Data;

@Data
public class CamAuthReq {
    private List<String> modelIds;
    private String token;
    private OnlineAuthDto onlineAuth;
}
