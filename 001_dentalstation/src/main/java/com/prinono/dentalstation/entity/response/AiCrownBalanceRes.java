/*
 * Response with two boxed Integer fields; Lombok @Data generates accessors, equals, hashCode and
 * toString.
 */
package com.prinono.dentalstation.entity.response;

import lombok.Data;

@Data
public class AiCrownBalanceRes {
    private Integer quantity;
    private Integer aiCrownIsApply;
}
