/*
 * Response body holding order counts as nullable Integer fields, grouped by overall status plus
 * scan and design sub-totals; Lombok @Data generates accessors, equals, hashCode and toString.
 */
package com.prinono.dentalstation.entity.response;

import lombok.Data;

@Data
public class OrderNumResp {
    private Integer all;
    private Integer scan;
    private Integer design;
    private Integer expatriating;
    private Integer processing;
    private Integer processed;
    private Integer finish;
    private Integer deleted;
    private Integer scanAll;
    private Integer toBeScan;
    private Integer scanned;
    private Integer designAll;
    private Integer toBeDesign;
    private Integer designed;
}
