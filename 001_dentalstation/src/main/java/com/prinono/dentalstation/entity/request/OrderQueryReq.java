/*
 * Holds the filter criteria for an order query, with list fields for techs, order types and
 * materials and a start and end time as Long. Lombok @Data generates the getters, setters, equals,
 * hashCode and toString. Every field is a reference type, including the Boolean, Integer and Long
 * flags, so any of them can be null.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.OrderQueryMaterialDto;

import java.util.List;

import lombok.Data;

@Data
public class OrderQueryReq {
    private String id;

    private List<String> techList;

    private String orderNum;

    private List<Integer> orderTypes;

    private Long timeStart;

    private Long timeEnd;

    private Boolean isMyTask;

    private Boolean isExpatriateOut;

    private Boolean isExpatriating;

    private List<OrderQueryMaterialDto> materials;

    private String customerName;

    private Integer scanStatus;

    private Integer cadStatus;

    private String createTech;
}
