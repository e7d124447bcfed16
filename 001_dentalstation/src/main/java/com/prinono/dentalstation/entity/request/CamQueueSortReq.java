/*
 * Holds an equipment string and a list of queue IDs, with accessors from Lombok @Data.
 */
package com.prinono.dentalstation.entity.request;

import java.util.List;

import lombok.Data;

@Data
public class CamQueueSortReq {
    private String equipment;
    private List<String> camQueueIds;
}
