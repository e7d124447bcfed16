/*
 * Holds one dental model of an order as a MongoDB document, covering order and patient
 * identifiers, the model file and its cached copy, measured geometry, material choice, CAM layout
 * and NC dispatch state, batching, and denture and encryption attributes. The class is plain data
 * with no methods of its own, and Lombok's @Data generates its accessors, equals, hashCode and
 * toString.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

@Data
public class OrderModel {

    /**
     * The AUTO id type hands id generation to the mongo library, so the field has no initializer
     * and stays null on a newly constructed object until the library assigns it.
     */
    @ID(type = IdTypeEnum.AUTO)
    private String id;

    /**
     * 订单编号
     */
    private String orderId;

    /**
     * 订单自定义编号
     */
    private String orderNum;

    /**
     * 模型id
     */
    private String styleUnitId;

    /**
     * 模型唯一
     */
    private String uniqueId;

    /**
     * 清单号
     */
    private String labOrderNum;

    /**
     * 患者姓名
     */
    private String customerName;

    /**
     * 箱号
     */
    private String boxNum;

    /**
     * 预计交货时间
     */
    private Long deliverTime;

    /**
     * 订单备注/短版医嘱
     */
    private String labMemo;

    /**
     * 模型类型
     */
    private Integer type;

    /**
     * 模型路径
     */
    private String path;

    /**
     * 模型缓存路径
     */
    private String cachePath;

    /**
     * 模型缓存uuid
     */
    private String cacheUuid;

    /**
     * 模型名称
     */
    private String name;

    /**
     * 模型大小
     */
    private Long size;

    /**
     * 模型高度
     */
    private BigDecimal cadModelHeight;

    /**
     * 模型长度
     */
    private BigDecimal cadModelLength;

    /**
     * 模型宽度
     */
    private BigDecimal cadModelWidth;

    /**
     * 牙齿高度
     */
    private BigDecimal toothHeight;

    /**
     * 牙龈高度
     */
    private BigDecimal gingivalHeight;

    /**
     * md5
     */
    private String md5;

    /**
     * 校验码 临时存储   用来校验是否重复
     */
    private String md5ValueTemp;

    /**
     * 建议高度
     */
    private BigDecimal recommendHeight;

    /**
     * 肩台对应投影面积
     */
    private BigDecimal camArea;

    /**
     * 原始面积
     */
    private BigDecimal originalArea;

    /**
     * 原始周长
     */
    private BigDecimal originalPerimeter;

    /**
     * 是否镂空
     */
    private Boolean hasHole;

    /**
     * 放大倍率
     */
    private String enlargeScale;

    /**
     * 模型截图
     */
    private String cadModelScreenshots;

    /**
     * 模型图片
     */
    private String cadModelPic;

    /**
     * 牙位
     */
    private String tooth;

    /**
     * 过滤类型
     */
    private Integer styleType;

    /**
     * cam对应的款式
     */
    private String camStyleType;

    /**
     * 材料名称
     */
    private String materialName;

    /**
     * 用户材料id
     */
    private String userMaterialId;

    /**
     * 用户材料名称
     */
    private String userMaterialName;

    /**
     * 品牌
     */
    private String brand;

    /**
     * 种类
     */
    private String category;

    /**
     * 颜色
     */
    private String colorName;

    /**
     * 预加工
     */
    private String machiningProcess;

    /**
     * 预加工列表
     */
    private List<String> machiningProcessList;

    /**
     * cam状态
     */
    private Integer camStatus;

    /**
     * nc状态
     */
    private Integer cncStatus;

    /**
     * cam布局时间
     */
    private Long camGmtModified;

    /**
     * nc发送判定最新时间。0代表没有在线机器
     */
    private Long ncGmtModified;

    /**
     * 分批条件，0没有分批则分批条件
     */
    private Long batch;

    private String callbackBatchUuid;

    /**
     * 重做的模型为2.锚点修改模型为1.其他的为0
     */
    private Integer redoModel;

    /**
     * 是否是牙尖标记模型，现在用于标记使用哪种布局方式
     * true  激光的
     */
    private Boolean cuspyModel;

    private Boolean orderLogicDelete;

    private String scanFileId;

    private Long gmtCreate;

    /**
     * This is the only field with a default, so a new instance starts with isDelete false while
     * the other Boolean fields (hasHole, cuspyModel, orderLogicDelete, manualCompletionModel,
     * isAutoCam, isEncrypt) start null. Because these are boxed Boolean fields, Lombok names the
     * accessors getIsDelete and setIsDelete rather than isDelete.
     */
    private Boolean isDelete = false;

    private Boolean manualCompletionModel;

    private Boolean isAutoCam;

    /**
     * The generated equals compares BigDecimal values with BigDecimal.equals, which also checks
     * scale, so a volume of 1.0 and one of 1.00 make two otherwise identical records unequal. The
     * same applies to weight and the other BigDecimal measurements.
     */
    private BigDecimal volume;

    private BigDecimal weight;

    /**
     * 是否是义齿模型    null    不是   1   义齿支架   2   定位支架
     */
    private Integer dentureCadModelType;

    /**
     * 模型切片     0 常规模型    1   有切片      2    未切片
     */
    private Integer dentureCadModelSeg;

    /**
     * 义齿模型厚度（蜡片id   -1  0  1  2)
     */
    private Integer wavySheetId;

    /**
     * 义齿模型切片线
     */
    private List<BigDecimal> mainDir;

    /**
     * 是否加密  null或false 是未加密  true  加密
     */
    private Boolean isEncrypt;

    /**
     * 加密服务器的硬件id
     */
    private String intraoralHw;

    /**
     * 加密服务器获得的加密key
     */
    private String encryptionKey;

    /**
     * 义齿模型后顺时针旋转90度得到牙齿的zdir坐标
     */
    private List<BigDecimal> occDir;

    /**
     * 义齿模型后顺时针旋转90度得到牙齿的中心坐标（投影彩xy）
     */
    private List<BigDecimal> occCenter;

    /**
     * 义齿模型前
     */
    private List<BigDecimal> buccalDir;

    /**
     * 义齿模型右
     */
    private List<BigDecimal> labialDir;
}
