/*
 * Holds one order's patient, account, scanner and output settings, plus one list of restoration
 * definitions for each kind of part, and is filled from JSON. Lombok's @Data generates the
 * accessors. Most list fields carry both a Jackson and a fastjson name, so that either library
 * maps the same JSON key to the same field.
 */
package com.prinono.dentalstation.entity.dto.caddesign;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 多部位订单生成gcode/bcode 入参
 */
@Data
public class OrderUPCADInputEntity implements Serializable {

    /**
     * A fixed value lets Java serialization read back instances written earlier. Changing it makes
     * those older streams fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 病人姓名
     */
    private String name;
    /**
     * hcm订单id
     */
    private Long orderId;
    /**
     * 账号id
     */
    private Long staffId;
    /**
     * 扫描仪码
     */
    private Integer scannerType;
    /**
     * 连接牙颌架(artex:ARTEX牙颌架) 备注:nexus.json里面是该字段
     */
    private String exoArticulator;
    /**
     * 路径
     */
    private String path;
    /**
     * 1:remodel， 2:plan
     */
    private Integer orderType;
    /**
     * 是否 完整义齿设计 0不是 1是
     */
    private Integer completeDenturePlan;
    /**
     * 输出类型 0 合并， 1 分开
     */
    private Integer outputType;
    /**
     * 1设计完成（创建订单/保存订单）的订单
     * 2再次打开提交完成（更新订单/保存订单）的订单
     * 3撤回订单（编辑）
     */
    private Integer updateStatus;
    /**
     * 是否用变换矩阵
     */
    private Boolean exportedModelTransform;
    /**
     * 原点
     */
    private String origin;
    /**
     * exit.txt dat上面的点
     */
    private String marginLine;


    /**
     * 语言 zh-CN:中文   en-US:英文
     */
    @JsonProperty("Language")
    private String language;


    /**
     * The JSON key "coping" differs from the field name. Both annotations must name it, because
     * the library that lacks one would fall back to "copingStyles".
     */
    @JsonProperty("coping")
    @JSONField(name = "coping")
    private List<CopingEntity> copingStyles;

    @JsonProperty("crown")
    @JSONField(name = "crown")
    private List<CrownEntity> crownStyles;

    @JsonProperty("reduceCoping")
    @JSONField(name = "reduceCoping")
    private List<ReduceCopingEntity> reduceCopingStyles;

    @JsonProperty("inlay")
    @JSONField(name = "inlay")
    private List<InlayEntity> inlayStyles;

    /**
     * Onlays and veneers reuse InlayEntity, so all three lists share one element shape and one set
     * of fields.
     */
    @JsonProperty("onlay")
    @JSONField(name = "onlay")
    private List<InlayEntity> onlay;

    @JsonProperty("veneer")
    @JSONField(name = "veneer")
    private List<InlayEntity> veneers;

    /**
     * Bridges, bars and the pontic lists below use only the shared CADBaseEntity shape.
     */
    @JsonProperty("bridge")
    @JSONField(name = "bridge")
    private List<CADBaseEntity> bridges;

    @JsonProperty("bar")
    @JSONField(name = "bar")
    private List<CADBaseEntity> bar;

    @JsonProperty("crownPontic")
    @JSONField(name = "crownPontic")
    private List<CADBaseEntity> crownBridge;

    @JsonProperty("copingPontic")
    @JSONField(name = "copingPontic")
    private List<CADBaseEntity> copingBridge;

    @JsonProperty("waxPontic")
    @JSONField(name = "waxPontic")
    private List<CADBaseEntity> waxBridge;

    /**
     * Wax crowns reuse CrownEntity, and wax reduce-copings reuse ReduceCopingEntity, so the wax
     * variants carry the same fields as the plain ones.
     */
    @JsonProperty("waxCrown")
    @JSONField(name = "waxCrown")
    private List<CrownEntity> waxCrown;

    @JsonProperty("waxReduceCoping")
    @JSONField(name = "waxReduceCoping")
    private List<ReduceCopingEntity> waxReduceCoping;

    @JsonProperty("reduceCopingPontic")
    @JSONField(name = "reduceCopingPontic")
    private List<ReduceCopingEntity> reduceCopingBridge;

    /**
     * A single object, unlike the lists. The unannotated shoulderList further down is a separate
     * field under its own key.
     */
    @JsonProperty("shoulder")
    @JSONField(name = "shoulder")
    private ShoulderEntity shoulder;

    /**
     * The JSON key matches the field name here, so the annotations keep both libraries pinned to
     * it if the field is renamed.
     */
    @JsonProperty("onlyAbutment")
    @JSONField(name = "onlyAbutment")
    private List<OnlyAbutment> onlyAbutment;

    /**
     * Posts use the base CAD shape, like the bridge lists.
     */
    @JsonProperty("post")
    @JSONField(name = "post")
    private List<CADBaseEntity> post;

    /**
     * 上颌托
     */
    @JsonProperty("dentalTrayUp")
    @JSONField(name = "dentalTrayUp")
    private CADBaseEntity dentalTrayUp;

    /**
     * 下颌托
     */
    @JsonProperty("dentalTrayDown")
    @JSONField(name = "dentalTrayDown")
    private CADBaseEntity dentalTrayDown;
    /**
     * 是否是 cad view进来的订单 (当 outputType 为1时cadview和exocad显示效果不同)
     */
    private Integer isCadView;

    /**
     * 记号法(FDI/Universal)
     */
    private String notationType;

    /**
     * 输出到exocad 的shoulder(为防止以后多就用list 目前只有长度为1)
     */
    private List<ShoulderEntity> shoulderList;
}
