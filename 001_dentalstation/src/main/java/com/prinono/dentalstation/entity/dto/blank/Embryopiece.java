/*
 * Models the shapes of blanks, each as a set of property holders that store raw values and convert
 * them by unit when read. A property takes its key and unit from an enum entry, and its getValue
 * turns the raw value into a BigDecimal, a Boolean or the unchanged object depending on that unit.
 * Each shape class reads its properties through getValue to fill a shape-specific response object,
 * to build a dimension label and to report its thickness. Properties start with null values, so
 * callers must set values before reading converted results.
 */
package com.prinono.dentalstation.entity.dto.blank;

import com.prinono.dentalstation.entity.entity.sys.SysEmbryopiece;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Contract shared by every shape. Each shape returns a converted response object, a text label of
 * its main dimensions, and its thickness value.
 */
public interface Embryopiece {

    /**
     * Each implementation narrows the return type to its own response class, so each of those
     * classes must be a SysEmbryopiece for the overrides to compile.
     */
    SysEmbryopiece toCloudResp();

    String toSummary();

    /**
     * Declared as Object because the value comes from getValue. For all four shapes it is the
     * thickness property's "mm" conversion, which is a BigDecimal or null.
     */
    Object getThick();


    /**
     * Each entry pairs a key with a unit. The key is copied into a property and printed by its
     * toString. The unit selects the conversion in getValue. The units "int" and "MPa" have no
     * case there, so their raw values pass through unchanged.
     */
    public enum EmbryopieceField {

        height("height", "mm"),
        width("width", "mm"),
        lngth("lngth", "mm"),
        thickness("height", "mm"),
        diameter("diam", "mm"),
        isCenterHole("isCenterHole", "boolean"),
        holePosition("HolePosition", "mm"),
        holeDiameter("holeDiameter", "mm"),
        hasSteps("hasSteps", "boolean"),
        stepType("hasSteps", "int"),
        enlargeScale("enlargeScale", "scale"),
        isUniformScaling("isUniformScaling", "boolean"),
        enlargeScaleX("enlargeScaleX", "scale"),
        enlargeScaleY("enlargeScaleY", "scale"),
        enlargeScaleZ("enlargeScaleZ", "scale"),
        hardness("hardness", "MPa");
        private final String key;
        private final String unit;

        EmbryopieceField(String key, String unit) {
            this.key = key;
            this.unit = unit;
        }

        public String getKey() {
            return key;
        }

        public String getUnit() {
            return unit;
        }

    }

    /**
     * Lombok generates setters, equals and hashCode. The explicit getValue and toString replace
     * the generated versions, so reading the value always goes through the unit conversion. The
     * generated setValue accepts any Object.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    class EmbryopieceProperty {

        private String key;
        private Object value;
        private String unit;

        /**
         * The key and unit are copied from the enum entry, so the property keeps its unit on its
         * own. The shape classes pass null here, so every property starts out empty.
         */
        public EmbryopieceProperty(EmbryopieceField property, String value) {
            this.key = property.getKey();
            this.value = value;
            this.unit = property.getUnit();

        }

        @Override
        public String toString() {
            // Joins key and value with no separator. For example, key "diam" and value "10" give
            // "diam10".
            return key + value;
        }

        /**
         * A null value returns before the switch, so the switch only ever sees a non-null value. A
         * null unit, as left by the no-argument constructor, would throw a NullPointerException in
         * the switch.
         */
        public Object getValue() {
            if (value == null) return null;
            switch (unit) {
                // An empty string gives BigDecimal zero, and "12.5" gives 12.5. String.valueOf
                // also lets a non-String value set through setValue be parsed. Non-numeric text
                // throws NumberFormatException.
                case "mm"://单位为毫米
                    if (value == null || value.equals("")) {
                        return new BigDecimal(0);
                    }
                    return new BigDecimal(String.valueOf(value));

                case "boolean"://单位 为布尔值
                    // The Boolean(String) constructor yields true only for "true", ignoring case.
                    // "1" or "yes" give false.
                    return new Boolean(String.valueOf(value));

                case "scale"://缩放倍率
                    // Unlike "mm", this case has no empty-string guard, so "" throws
                    // NumberFormatException here instead of returning zero.
                    return new BigDecimal(String.valueOf(value));

            }
            return value;
        }
    }


    /**
     * Lombok setters replace a whole property object, so any replacement must carry the correct
     * unit, or getValue will convert it differently.
     */
    @Data
    class RoundCake implements Embryopiece {
        private EmbryopieceProperty diameter = new EmbryopieceProperty(EmbryopieceField.diameter, null);
        private EmbryopieceProperty thickness = new EmbryopieceProperty(EmbryopieceField.thickness, null);
        private EmbryopieceProperty hasSteps = new EmbryopieceProperty(EmbryopieceField.hasSteps, null);
        private EmbryopieceProperty stepType = new EmbryopieceProperty(EmbryopieceField.stepType, null);
        private EmbryopieceProperty enlargeScale = new EmbryopieceProperty(EmbryopieceField.enlargeScale, null);
        private EmbryopieceProperty isUniformScaling = new EmbryopieceProperty(EmbryopieceField.isUniformScaling, null);
        private EmbryopieceProperty enlargeScaleX = new EmbryopieceProperty(EmbryopieceField.enlargeScaleX, null);
        private EmbryopieceProperty enlargeScaleY = new EmbryopieceProperty(EmbryopieceField.enlargeScaleY, null);
        private EmbryopieceProperty enlargeScaleZ = new EmbryopieceProperty(EmbryopieceField.enlargeScaleZ, null);
        private EmbryopieceProperty hardness = new EmbryopieceProperty(EmbryopieceField.hardness, null);

        @Override
        public FactoryEmbryopieceCloudRoundCakeResp toCloudResp() {
            FactoryEmbryopieceCloudRoundCakeResp resp = new FactoryEmbryopieceCloudRoundCakeResp();
            resp.setDiameter(diameter.getValue());
            resp.setThickness(thickness.getValue());
            resp.setHasSteps(hasSteps.getValue());
            resp.setStepType(stepType.getValue());
            resp.setEnlargeScale(enlargeScale.getValue());
            resp.setIsUniformScaling(isUniformScaling.getValue());
            resp.setEnlargeScaleX(enlargeScaleX.getValue());
            resp.setEnlargeScaleY(enlargeScaleY.getValue());
            resp.setEnlargeScaleZ(enlargeScaleZ.getValue());
            resp.setHardness(hardness.getValue());
            return resp;
        }

        @Override
        public String toSummary() {
            // For example, diameter "98.5" and thickness "14" give "D98.5mm-H14mm". An unset
            // property prints as "null" through string concatenation.
            return "D" + diameter.getValue() + "mm-H" + thickness.getValue() + "mm";
        }

        @Override
        public Object getThick() {
            return thickness.getValue();
        }
    }

    @Data
    class PorcelainCube implements Embryopiece {
        private EmbryopieceProperty lngth = new EmbryopieceProperty(EmbryopieceField.lngth, null);
        private EmbryopieceProperty width = new EmbryopieceProperty(EmbryopieceField.width, null);
        private EmbryopieceProperty thickness = new EmbryopieceProperty(EmbryopieceField.thickness, null);
        private EmbryopieceProperty isCenterHole = new EmbryopieceProperty(EmbryopieceField.isCenterHole, null);
        private EmbryopieceProperty holePosition = new EmbryopieceProperty(EmbryopieceField.holePosition, null);
        private EmbryopieceProperty enlargeScale = new EmbryopieceProperty(EmbryopieceField.enlargeScale, null);
        private EmbryopieceProperty holeDiameter = new EmbryopieceProperty(EmbryopieceField.holeDiameter, null);
        private EmbryopieceProperty hardness = new EmbryopieceProperty(EmbryopieceField.hardness, null);
        private EmbryopieceProperty isUniformScaling = new EmbryopieceProperty(EmbryopieceField.isUniformScaling, null);
        private EmbryopieceProperty enlargeScaleX = new EmbryopieceProperty(EmbryopieceField.enlargeScaleX, null);
        private EmbryopieceProperty enlargeScaleY = new EmbryopieceProperty(EmbryopieceField.enlargeScaleY, null);
        private EmbryopieceProperty enlargeScaleZ = new EmbryopieceProperty(EmbryopieceField.enlargeScaleZ, null);

        @Override
        public FactoryEmbryopiecePorcelainCubeResp toCloudResp() {
            FactoryEmbryopiecePorcelainCubeResp resp = new FactoryEmbryopiecePorcelainCubeResp();
            resp.setLngth(lngth.getValue());
            resp.setWidth(width.getValue());
            resp.setThickness(thickness.getValue());
            resp.setIsCenterHole(isCenterHole.getValue());
            resp.setHolePosition(holePosition.getValue());
            resp.setEnlargeScale(enlargeScale.getValue());
            resp.setHoleDiameter(holeDiameter.getValue());
            resp.setHardness(hardness.getValue());
            resp.setIsUniformScaling(isUniformScaling.getValue());
            resp.setEnlargeScaleX(enlargeScaleX.getValue());
            resp.setEnlargeScaleY(enlargeScaleY.getValue());
            resp.setEnlargeScaleZ(enlargeScaleZ.getValue());
            return resp;
        }

        @Override
        public String toSummary() {
            // For example, width "40", length "20" and thickness "15" give "W40mm-L20mm-H15mm".
            return "W" + width.getValue() + "mm-L" + lngth.getValue() + "mm-H" + thickness.getValue() + "mm";
        }

        @Override
        public Object getThick() {
            return thickness.getValue();
        }
    }

    @Data
    class BarStock implements Embryopiece {
        private EmbryopieceProperty diameter = new EmbryopieceProperty(EmbryopieceField.diameter, null);
        private EmbryopieceProperty holeDiameter = new EmbryopieceProperty(EmbryopieceField.holeDiameter, null);
        private EmbryopieceProperty thickness = new EmbryopieceProperty(EmbryopieceField.thickness, null);
        private EmbryopieceProperty lngth = new EmbryopieceProperty(EmbryopieceField.lngth, null);
        private EmbryopieceProperty enlargeScale = new EmbryopieceProperty(EmbryopieceField.enlargeScale, null);

        @Override
        public String toSummary() {
            // Thickness is printed under the L label. For example, diameter "10" and thickness
            // "40" give "D10mm-L40mm".
            return "D" + diameter.getValue() + "mm-L" + thickness.getValue() + "mm";
        }

        @Override
        public Object getThick() {
            return thickness.getValue();
        }

        @Override
        public FactoryEmbryopieceBarStockResp toCloudResp() {
            FactoryEmbryopieceBarStockResp maps = new FactoryEmbryopieceBarStockResp();
            maps.setLngth(thickness.getValue());//配置标准金属坯体的长度为胚体厚度
            maps.setDiameter(diameter.getValue());
            maps.setHoleDiameter(holeDiameter.getValue());
            maps.setThickness(thickness.getValue());
            maps.setEnlargeScale(enlargeScale.getValue());
            return maps;
        }
    }

    @Data
    class Square implements Embryopiece {
        private EmbryopieceProperty lngth = new EmbryopieceProperty(EmbryopieceField.lngth, null);
        private EmbryopieceProperty width = new EmbryopieceProperty(EmbryopieceField.width, null);
        private EmbryopieceProperty thickness = new EmbryopieceProperty(EmbryopieceField.thickness, null);
        private EmbryopieceProperty enlargeScale = new EmbryopieceProperty(EmbryopieceField.enlargeScale, null);

        @Override
        public String toSummary() {
            // Uses the same label format as PorcelainCube, so a Square and a PorcelainCube with
            // equal dimensions produce identical summaries.
            return "W" + width.getValue() + "mm-L" + lngth.getValue() + "mm-H" + thickness.getValue() + "mm";
        }

        @Override
        public Object getThick() {
            return thickness.getValue();
        }

        @Override
        public FactoryEmbryopieceSquareResp toCloudResp() {
            FactoryEmbryopieceSquareResp resp = new FactoryEmbryopieceSquareResp();
            resp.setLngth(lngth.getValue());
            resp.setWidth(width.getValue());
            resp.setThickness(thickness.getValue());
            resp.setEnlargeScale(enlargeScale.getValue());
            return resp;
        }
    }


}
