/*
 * Lombok-generated data holder that groups order CAM responses, a recommendation flag and the
 * available Blank entries.
 */
package com.prinono.dentalstation.entity.dto;

import com.prinono.dentalstation.entity.entity.mongo.Blank;
import com.prinono.dentalstation.entity.response.OrderCamResp;

import java.util.List;

import lombok.Data;

@Data
public class HistoryCamDto {


    private List<OrderCamResp> orderCams;

    /**
     * A boxed Boolean, so it stays null until set.
     */
    private Boolean judgeRecommend;

    private List<Blank> blanks;
}
