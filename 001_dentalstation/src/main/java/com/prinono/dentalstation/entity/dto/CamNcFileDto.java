/*
 * Extends the NC file record with the jigs that file uses; equals and hashCode also compare the
 * inherited fields through callSuper.
 */
package com.prinono.dentalstation.entity.dto;

import com.prinono.dentalstation.entity.entity.mongo.OrderCamJig;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * cam关联nc文件信息,包括当前nc文件使用的夹具列表
 */
@EqualsAndHashCode(callSuper=true)
@Data
public class CamNcFileDto extends OrderCamNcFile {
    private List<OrderCamJig> jigList;
}
