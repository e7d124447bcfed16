/*
 * Maps an XML document with root element Config onto an OrderInfo DTO. JAXB fills the fields
 * through the Lombok setters and takes element names from the annotated getters. Most scalars
 * arrive as an attribute on their own element, so each one sits in a small wrapper class. as()
 * then unwraps every wrapper into OrderInfo and converts each blank entry and its nested color by
 * bean copying. Call as() only after unmarshalling has populated the fields, because it
 * dereferences most of them directly.
 */
package com.prinono.dentalstation.entity.xml;

import com.prinono.dentalstation.entity.dto.synccam.OrderInfo;
import com.prinono.dentalstation.frame.xml.XmlMapper;
import com.prinono.dentalstation.util.BeanCopierUtil;

import io.jsonwebtoken.lang.Collections;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.Setter;

/**
 * Lombok supplies only the setters; the getters are written by hand so the XML mapping annotations
 * can sit on them, and JAXB uses both to bind each property.
 */
@Setter
@XmlRootElement(name = "Config")
public class OrderInfoXml implements XmlMapper<OrderInfo> {
    private StringWrapper id;
    private StringWrapper name;
    private StringWrapper date;
    private StringWrapper mDate;
    private StringWrapper miller;
    private IntegerWrapper machineTemplateId;
    private StringWrapper template;
    private StringWrapper blankM;
    private IntegerWrapper blankT;
    private StringWrapper bd;
    private StringWrapper height;
    private StringWrapper hardness;
    private StringWrapper hasStep;
    private StringWrapper blankStepType;
    private StringWrapper bColor;
    private WidStringWrapper autoReplace;
    private StringWrapper s;
    private AxisScaleWrapper axisScale;
    private StringWrapper uniformScaling;
    private StringWrapper rp;
    private StringWrapper rn;

    /**
     * Stays null when the blankList element is absent; as() treats null and empty the same way.
     */
    private List<BlankXml> blankList;

    @XmlElement(name = "ID")
    public StringWrapper getId() {
        return id;
    }

    @XmlElement(name = "NAME")
    public StringWrapper getName() {
        return name;
    }

    @XmlElement(name = "DATE")
    public StringWrapper getDate() {
        return date;
    }

    @XmlElement(name = "MDATE")
    public StringWrapper getMDate() {
        return mDate;
    }

    @XmlElement(name = "MILLER")
    public StringWrapper getMiller() {
        return miller;
    }

    @XmlElement(name = "MachineTemplateId")
    public IntegerWrapper getMachineTemplateId() {
        return machineTemplateId;
    }

    @XmlElement(name = "Template")
    public StringWrapper getTemplate() {
        return template;
    }

    @XmlElement(name = "BLANK_M")
    public StringWrapper getBlankM() {
        return blankM;
    }

    /**
     * XML names are case-sensitive, so this lowercase element name must match the document
     * exactly.
     */
    @XmlElement(name = "blank_t")
    public IntegerWrapper getBlankT() {
        return blankT;
    }

    @XmlElement(name = "BD")
    public StringWrapper getBd() {
        return bd;
    }

    @XmlElement(name = "HEIGHT")
    public StringWrapper getHeight() {
        return height;
    }

    @XmlElement(name = "hardness")
    public StringWrapper getHardness() {
        return hardness;
    }

    @XmlElement(name = "HAS_STEP")
    public StringWrapper getHasStep() {
        return hasStep;
    }

    @XmlElement(name = "BlankStepType")
    public StringWrapper getBlankStepType() {
        return blankStepType;
    }

    @XmlElement(name = "B_COLOR")
    public StringWrapper getBColor() {
        return bColor;
    }

    @XmlElement(name = "AUTO_REPLACE")
    public WidStringWrapper getAutoReplace() {
        return autoReplace;
    }

    @XmlElement(name = "S")
    public StringWrapper getS() {
        return s;
    }

    @XmlElement(name = "axisScale")
    public AxisScaleWrapper getAxisScale() {
        return axisScale;
    }

    @XmlElement(name = "uniformScaling")
    public StringWrapper getUniformScaling() {
        return uniformScaling;
    }

    @XmlElement(name = "RP")
    public StringWrapper getRp() {
        return rp;
    }

    @XmlElement(name = "RN")
    public StringWrapper getRn() {
        return rn;
    }

    /**
     * Expects the items nested as <blankList><blank>...</blank></blankList>.
     */
    @XmlElementWrapper(name = "blankList")
    @XmlElement(name = "blank")
    public List<BlankXml> getBlankList() {
        return blankList;
    }

    @Override
    public OrderInfo as() {
        OrderInfo orderInfo = new OrderInfo();
        // These wrappers are read without a null check, so their elements must be present or as()
        // throws NullPointerException. Only hardness, hasStep, blankStepType, axisScale and
        // uniformScaling may be absent. An element that is present but lacks its attribute yields
        // a null value.
        orderInfo.setId(id.value);
        orderInfo.setName(name.value);
        orderInfo.setDate(date.value);
        orderInfo.setMDate(mDate.value);
        orderInfo.setMiller(miller.value);
        orderInfo.setMachineTemplateId(machineTemplateId.value);
        orderInfo.setTemplate(template.value);
        orderInfo.setBlankM(blankM.value);
        orderInfo.setBlankT(blankT.value);
        orderInfo.setBd(bd.value);
        orderInfo.setHeight(height.value);
        orderInfo.setHardness(hardness != null ? hardness.value : null);
        orderInfo.setHasStep(hasStep != null ? hasStep.value : null);
        orderInfo.setBlankStepType(blankStepType != null ? blankStepType.value : null);
        orderInfo.setBColor(bColor.value);
        // This value comes from the wid attribute rather than VALUE.
        orderInfo.setAutoReplace(autoReplace.getValue());
        orderInfo.setS(s.value);
        // Without an axisScale element, scaleX, scaleY and scaleZ are left unset. The strings are
        // passed through as-is, without parsing.
        if (axisScale != null) {
            orderInfo.setScaleX(axisScale.x);
            orderInfo.setScaleY(axisScale.y);
            orderInfo.setScaleZ(axisScale.z);
        }
        orderInfo.setUniformScaling(uniformScaling != null ? uniformScaling.value : null);
        orderInfo.setRp(rp.value);
        orderInfo.setRn(rn.value);

        // The list is attached before it is filled, so OrderInfo always receives a non-null,
        // possibly empty list, and later additions show through the same reference.
        List<OrderInfo.LocalBlank> list = new ArrayList<>();
        orderInfo.setBlankList(list);
        if (!Collections.isEmpty(blankList)) {
            for (BlankXml blankXml : blankList) {
                // The nested color is converted on its own into a LocalBlankColor and then set on
                // the copied blank.
                OrderInfo.LocalBlank localBlank = BeanCopierUtil.copy(blankXml, OrderInfo.LocalBlank.class);
                OrderInfo.LocalBlankColor color = BeanCopierUtil.copy(blankXml.getColor(), OrderInfo.LocalBlankColor.class);
                localBlank.setColor(color);
                list.add(localBlank);
            }
        }
        return orderInfo;
    }


    /**
     * Reads all three axes from attributes of one element, for example <axisScale X="1.0" Y="1.0"
     * Z="1.0"/>.
     */
    @Setter
    public static class AxisScaleWrapper {
        private String x;
        private String y;
        private String z;

        @XmlAttribute(name = "X")
        public String getX() {
            return x;
        }

        @XmlAttribute(name = "Y")
        public String getY() {
            return y;
        }

        @XmlAttribute(name = "Z")
        public String getZ() {
            return z;
        }
    }

    /**
     * Holds the wid attribute, which JAXB parses from text into an Integer.
     */
    @Setter
    public static class WidStringWrapper {
        private Integer value;

        @XmlAttribute(name = "wid")
        public Integer getValue() {
            return value;
        }
    }

    /**
     * Binds elements of the form <NAME VALUE="abc"/>. Only the VALUE attribute is read, and
     * element text is not mapped.
     */
    @Setter
    public static class StringWrapper {
        private String value;

        @XmlAttribute(name = "VALUE")
        public String getValue() {
            return value;
        }
    }

    /**
     * Same shape as StringWrapper, but JAXB parses VALUE into an Integer, so non-numeric text
     * cannot bind as a number.
     */
    @Setter
    public static class IntegerWrapper {
        private Integer value;

        @XmlAttribute(name = "VALUE")
        public Integer getValue() {
            return value;
        }
    }

    /**
     * FIELD access binds each field to a child element of the same name, such as <outerDiameter>.
     * Decimal sizes are parsed into BigDecimal.
     */
    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class BlankXml {
        private String template;
        private Integer type;
        private String material;
        private Integer collectId;
        private Integer hardness;
        private String scale;
        private String batchId;
        private BigDecimal length;
        private BigDecimal width;
        private BigDecimal height;
        private BigDecimal outerDiameter;
        private BigDecimal innerDiameter;
        private BlankColorXml color;
    }


    /**
     * Binds the <color> child of a blank, with rgba and name child elements.
     */
    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class BlankColorXml {
        private String rgba;
        private String name;
    }
}
