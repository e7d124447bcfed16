package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;
import com.prinono.dentalstation.entity.dto.ColorDto;

import lombok.Data;

/**
 * 打印路线夹具表
 *
 * @TableName order_cam_jig
 */
@Data
public class OrderCamJig {

    /**
     * camJigId 唯一主键
     */
    @ID(type = IdTypeEnum.AUTO)
    private String id;

    /**
     * 关联cam，备用
     */
    private String camId;

    /**
     * type=0=夹具id,type=1=刀头id,type=2=羽化轮id
     */
    private Integer colletId;

    /**
     * 规格
     */
    private String specification;

    /**
     * '0-烧结 1-CVD厂商 2-切削 3-烧结， 4 cvd , 5 切削'
     * 下单 use 字段来鉴别显示正齿槽还是倒锥槽
     */
    private Integer type;

    /**
     * 生产商
     */
    private String provideCompanyName = "up3d";

    /**
     * 高度
     */
    private String height;

    /**
     * 直径
     */
    private String diam;

    /**
     * 刀头材料
     */
    private String sysMaterialName;

    /**
     * 刀头材料id
     */
    private String userMaterialId;

    /**
     * 刀头材料名称
     */
    private String userMaterialName;

    /**
     * 品牌
     */
    private String brand;

    /**
     * 类别（国产/进口）
     */
    private String category;

    /**
     * 备用配置位
     */
    private String configJson;

    /**
     * 颜色名
     */
    private String colorName;

    /**
     * 颜色值
     */
    private ColorDto color;

    /**
     * 颜色值 json
     */
    @Deprecated
    private String colorschemeJson;

    /**
     * 批号
     */
    private String batch;

    /**
     * nc 的 id 已经不再需要了
     */
    @Deprecated
    private String ncFileId;

    /**
     * UserMaterialSpecification 的 ID
     */
    private String userMaterialSpecificationId;

}
