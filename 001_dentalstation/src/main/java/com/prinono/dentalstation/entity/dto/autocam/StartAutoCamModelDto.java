/*
 * Holds one height, shape type code, user material and color together with a list of order models,
 * so all models in the list share those single values.
 */
package com.prinono.dentalstation.entity.dto.autocam;

import com.prinono.dentalstation.entity.entity.mongo.Color;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Generated equality compares the orderModels list element by element along with the other four
 * fields, so list order matters.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
@ToString
public class StartAutoCamModelDto {
    private Integer height;
    /**
     * May be empty or null, since nothing in this class checks its size; the shared values above
     * and below still apply to every entry.
     */
    private List<OrderModel> orderModels;
    /**
     * 预制嵌体（1）、美学固定预制嵌体（2）、联冠嵌体（3）、蝶形联冠（4）、单冠（5）、美学固定单冠（6）、蝶形桥（7）、常规桥（8）、桥隔（9）、伸延体（10）、嵌体（11）
     * 1:预制嵌体、2:美学固定预制嵌体、3:联冠嵌体、4:蝶形联冠、5:单冠、6:美学固定单冠、7:蝶形桥、8:常规桥、9:桥隔、10:伸延体、11:嵌体
     */
    private Integer shapeType;
    private UserMaterial userMaterial;
    private Color color;
}
