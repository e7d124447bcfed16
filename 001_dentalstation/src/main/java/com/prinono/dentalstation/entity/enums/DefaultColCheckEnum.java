/*
 * A table of default CAM settings for each material. Each constant ties a material name and an
 * optional ToothEnum to a cam style label and an offset distance, which is held as a decimal
 * string. Both static lookups scan the constants in declaration order and return the first hit.
 * Where several constants share a key, the earlier one wins, so reordering constants changes the
 * results. getByMaterialAndToothEnum matches the material case-sensitively and the tooth type
 * exactly, null included. getByMaterialAndCamStyleType matches both strings ignoring case and
 * falls back to the first constant of the material.
 */
package com.prinono.dentalstation.entity.enums;

import java.util.Objects;

public enum DefaultColCheckEnum {

    /**
     * This is the first CompositedPMMA constant, so getByMaterialAndCamStyleType falls back to it
     * when no cam style matches for this material.
     */
    COMPOSITEDPMMA_Crown("CompositedPMMA", ToothEnum.TOOTH_FULL_CROWN_TYPE, "2.8","Crown"),
    COMPOSITEDPMMA_Abutment("CompositedPMMA", ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_TYPE, "2.8","Abutment"),
    /**
     * The three AbutmentCrown constants of each material differ only in tooth type. A tooth-type
     * lookup can reach each of them, but a cam style lookup for "AbutmentCrown" always stops at
     * the _1 entry.
     */
    COMPOSITEDPMMA_AbutmentCrown_1("CompositedPMMA", ToothEnum.TOOTH_SCREW_RETAINED_TYPE, "2.8","AbutmentCrown"),
    COMPOSITEDPMMA_AbutmentCrown_2("CompositedPMMA", ToothEnum.TOOTH_SCREW_RETAINED_MANUAL_POSITIONING_TYPE, "2.8","AbutmentCrown"),
    COMPOSITEDPMMA_AbutmentCrown_3("CompositedPMMA", ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_MANUAL_POSITIONING_TYPE, "2.8","AbutmentCrown"),
    COMPOSITEDPMMA_Inlay("CompositedPMMA", ToothEnum.TOOTH_INLAY_TYPE, "2.8","Inlay"),
    COMPOSITEDPMMA_Onlay("CompositedPMMA", ToothEnum.TOOTH_HIGH_INLAY_TYPE, "2.8","Onlay"),
    COMPOSITEDPMMA_Veneer("CompositedPMMA", ToothEnum.TOOTH_VENEER_TYPE, "2.8","Veneer"),
    COMPOSITEDPMMA_Post("CompositedPMMA",ToothEnum.POST_CORE, "2.8","Post"),
    COMPOSITEDPMMA_CrownBridge("CompositedPMMA",ToothEnum.TOOTH_BRIDGE_TYPE, "3.5","CrownBridge"),
    COMPOSITEDPMMA_AbutmentBridge("CompositedPMMA",ToothEnum.TOOTH_ROD_CLAMP_TYPE, "3.5","AbutmentBridge"),
    COMPOSITEDPMMA_ImplantBridge("CompositedPMMA",ToothEnum.IMPLANT_BRIDGE, "3.5","ImplantBridge"),

    /**
     * The Glass block starts with Abutment, so the fallback for any unmatched Glass cam style is
     * GLASS_Abutment, not GLASS_Crown.
     */
    GLASS_Abutment("Glass", ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_TYPE, "2.8","Abutment"),
    GLASS_AbutmentCrown_1("Glass", ToothEnum.TOOTH_SCREW_RETAINED_TYPE, "2.8","AbutmentCrown"),
    GLASS_AbutmentCrown_2("Glass", ToothEnum.TOOTH_SCREW_RETAINED_MANUAL_POSITIONING_TYPE, "2.8","AbutmentCrown"),
    GLASS_AbutmentCrown_3("Glass", ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_MANUAL_POSITIONING_TYPE, "2.8","AbutmentCrown"),
    GLASS_Crown("Glass", ToothEnum.TOOTH_FULL_CROWN_TYPE, "2.8","Crown"),

    GLASS_Inlay("Glass", ToothEnum.TOOTH_INLAY_TYPE, "2.8","Inlay"),
    GLASS_Onlay("Glass", ToothEnum.TOOTH_HIGH_INLAY_TYPE, "2.8","Onlay"),
    /**
     * Declared with a null tooth type, so a tooth-type lookup reaches it only when null is passed.
     * As the only null-tooth Glass entry, ("Glass", null) returns it.
     */
    GLASS_Telescope("Glass", null, "2.8","Telescope"),
    GLASS_Veneer("Glass", ToothEnum.TOOTH_VENEER_TYPE, "2.8","Veneer"),

    GLASS_CrownBridge("Glass",ToothEnum.TOOTH_BRIDGE_TYPE, "3.5","CrownBridge"),

    PMMA_Abutment("PMMA", ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_TYPE, "2.8","Abutment"),
    PMMA_AbutmentBridge("PMMA", ToothEnum.TOOTH_ROD_CLAMP_TYPE, "3.5","AbutmentBridge"),
    PMMA_AbutmentCrown_1("PMMA", ToothEnum.TOOTH_SCREW_RETAINED_TYPE, "2.8","AbutmentCrown"),
    PMMA_AbutmentCrown_2("PMMA", ToothEnum.TOOTH_SCREW_RETAINED_MANUAL_POSITIONING_TYPE, "2.8","AbutmentCrown"),
    PMMA_AbutmentCrown_3("PMMA", ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_MANUAL_POSITIONING_TYPE, "2.8","AbutmentCrown"),
    /**
     * This is the first PMMA constant with a null tooth type, so ("PMMA", null) returns
     * PMMA_Bitesplint. SnapOn, the dentures, Model and the other null-tooth PMMA entries are never
     * returned.
     */
    PMMA_Bitesplint("PMMA", null, "3.5","Bitesplint"),
    PMMA_SnapOn("PMMA", null, "3.5","SnapOn"),
    PMMA_Coping("PMMA", ToothEnum.TOOTH_INNER_CROWN_TYPE, "2.8","Coping"),
    PMMA_Crown("PMMA", ToothEnum.TOOTH_FULL_CROWN_TYPE, "2.8","Crown"),
    PMMA_CrownBridge("PMMA", ToothEnum.TOOTH_BRIDGE_TYPE, "3.5","CrownBridge"),
    PMMA_DentureNoTeeth("PMMA", null, "6.5","DentureNoTeeth"),
    PMMA_DentureTeeth("PMMA", null, "3.5","DentureTeeth"),
    PMMA_FullDenture("PMMA", null, "6.5","FullDenture"),
    PMMA_ImplantBridge("PMMA", ToothEnum.IMPLANT_BRIDGE, "3.5","ImplantBridge"),
    PMMA_Inlay("PMMA", ToothEnum.TOOTH_INLAY_TYPE, "2.8","Inlay"),
    PMMA_Model("PMMA", null, "6.5","Model"),
    PMMA_Onlay("PMMA", ToothEnum.TOOTH_HIGH_INLAY_TYPE, "2.8","Onlay"),
    PMMA_OverStructure("PMMA", null, "3.5","OverStructure"),
    PMMA_PartialDenture("PMMA", null, "3.5","PartialDenture"),
    PMMA_Post("PMMA",ToothEnum.POST_CORE, "2.8","Post"),
    /**
     * Shares TOOTH_FULL_CROWN_TYPE with PMMA_Crown, which is declared earlier, so a tooth-type
     * lookup never yields this constant. Only the cam style "Telescope" reaches it.
     */
    PMMA_Telescope("PMMA",ToothEnum.TOOTH_FULL_CROWN_TYPE, "2.8","Telescope"),
    PMMA_Veneer("PMMA", ToothEnum.TOOTH_VENEER_TYPE, "2.8","Veneer"),

    PEEK_Abutment("PEEK", ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_TYPE, "2.8","Abutment"),
    PEEK_AbutmentBridge("PEEK", ToothEnum.TOOTH_ROD_CLAMP_TYPE, "3.5","AbutmentBridge"),
    PEEK_AbutmentCrown_1("PEEK", ToothEnum.TOOTH_SCREW_RETAINED_TYPE, "2.8","AbutmentCrown"),
    PEEK_AbutmentCrown_2("PEEK", ToothEnum.TOOTH_SCREW_RETAINED_MANUAL_POSITIONING_TYPE, "2.8","AbutmentCrown"),
    PEEK_AbutmentCrown_3("PEEK", ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_MANUAL_POSITIONING_TYPE, "2.8","AbutmentCrown"),
    PEEK_Bitesplint("PEEK", null, "3.5","Bitesplint"),
    PEEK_SnapOn("PEEK", null, "3.5","SnapOn"),
    PEEK_Coping("PEEK", ToothEnum.TOOTH_INNER_CROWN_TYPE, "2.8","Coping"),
    PEEK_Crown("PEEK", ToothEnum.TOOTH_FULL_CROWN_TYPE, "2.8","Crown"),
    PEEK_CrownBridge("PEEK", ToothEnum.TOOTH_BRIDGE_TYPE, "3.5","CrownBridge"),
    PEEK_DentureNoTeeth("PEEK", null, "6.5","DentureNoTeeth"),
    PEEK_DentureTeeth("PEEK", null, "3.5","DentureTeeth"),
    PEEK_FullDenture("PEEK", null, "6.5","FullDenture"),
    PEEK_ImplantBridge("PEEK", ToothEnum.IMPLANT_BRIDGE, "3.5","ImplantBridge"),
    PEEK_Inlay("PEEK", ToothEnum.TOOTH_INLAY_TYPE, "2.8","Inlay"),
    /**
     * PEEK_Crown and PEEK_Telescope carry the same tooth type. A lookup of ("PEEK",
     * TOOTH_FULL_CROWN_TYPE) returns PEEK_Crown, so this entry is reachable only through the cam
     * style "Model".
     */
    PEEK_Model("PEEK", ToothEnum.TOOTH_FULL_CROWN_TYPE, "6.5","Model"),
    PEEK_Onlay("PEEK", ToothEnum.TOOTH_HIGH_INLAY_TYPE, "2.8","Onlay"),
    PEEK_OverStructure("PEEK", null, "3.5","OverStructure"),
    PEEK_PartialDenture("PEEK", null, "3.5","PartialDenture"),
    PEEK_Post("PEEK",ToothEnum.POST_CORE, "2.8","Post"), 
    PEEK_Telescope("PEEK",ToothEnum.TOOTH_FULL_CROWN_TYPE, "2.8","Telescope"),
    PEEK_Veneer("PEEK", ToothEnum.TOOTH_VENEER_TYPE, "2.8","Veneer"),

    WAX_Abutment("WAX", ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_TYPE, "2.8","Abutment"),
    WAX_AbutmentBridge("WAX", ToothEnum.TOOTH_ROD_CLAMP_TYPE, "3.5","AbutmentBridge"),
    WAX_AbutmentCrown_1("WAX", ToothEnum.TOOTH_SCREW_RETAINED_TYPE, "2.8","AbutmentCrown"),
    WAX_AbutmentCrown_2("WAX", ToothEnum.TOOTH_SCREW_RETAINED_MANUAL_POSITIONING_TYPE, "2.8","AbutmentCrown"),
    WAX_AbutmentCrown_3("WAX", ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_MANUAL_POSITIONING_TYPE, "2.8","AbutmentCrown"),
    WAX_Bitesplint("WAX", null, "3.5","Bitesplint"),
    WAX_SnapOn("WAX", null, "3.5","SnapOn"),
    WAX_Coping("WAX", ToothEnum.TOOTH_INNER_CROWN_TYPE, "2.8","Coping"),
    WAX_Crown("WAX", ToothEnum.TOOTH_FULL_CROWN_TYPE, "2.8","Crown"),
    WAX_CrownBridge("WAX", ToothEnum.TOOTH_BRIDGE_TYPE, "3.5","CrownBridge"),
    WAX_DentureNoTeeth("WAX", null, "6.5","DentureNoTeeth"),
    WAX_DentureTeeth("WAX", null, "3.5","DentureTeeth"),
    WAX_FullDenture("WAX", null, "6.5","FullDenture"),
    WAX_ImplantBridge("WAX", ToothEnum.IMPLANT_BRIDGE, "3.5","ImplantBridge"),
    WAX_Inlay("WAX", ToothEnum.TOOTH_INLAY_TYPE, "2.8","Inlay"),
    WAX_Model("WAX", null, "6.5","Model"),
    WAX_Onlay("WAX", ToothEnum.TOOTH_HIGH_INLAY_TYPE, "2.8","Onlay"),
    WAX_OverStructure("WAX", null, "3.5","OverStructure"),
    WAX_PartialDenture("WAX", null, "3.5","PartialDenture"),
    WAX_Post("WAX",ToothEnum.POST_CORE, "2.8","Post"),
    /**
     * Unlike PMMA_Telescope and PEEK_Telescope, this has no tooth type. ("WAX", null) still
     * returns WAX_Bitesplint, which comes first.
     */
    WAX_Telescope("WAX",null, "2.8","Telescope"),
    WAX_Veneer("WAX", ToothEnum.TOOTH_VENEER_TYPE, "2.8","Veneer"),

    //premill
    PREMILL_PREMILL("Premill",null,"2.8","Premill"),
    /**
     * The material string contains a hyphen and must be passed as "Sintering-Metal". Case matters
     * only in the tooth-type lookup.
     */
    SINTERINGMETAL_Abutment("Sintering-Metal", ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_TYPE, "2.8","Abutment"),
    SINTERINGMETAL_AbutmentBridge("Sintering-Metal", ToothEnum.TOOTH_ROD_CLAMP_TYPE, "3.5","AbutmentBridge"),
    SINTERINGMETAL_AbutmentCrown_1("Sintering-Metal", ToothEnum.TOOTH_SCREW_RETAINED_TYPE, "2.8","AbutmentCrown"),
    SINTERINGMETAL_AbutmentCrown_2("Sintering-Metal", ToothEnum.TOOTH_SCREW_RETAINED_MANUAL_POSITIONING_TYPE, "2.8","AbutmentCrown"),
    SINTERINGMETAL_AbutmentCrown_3("Sintering-Metal", ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_MANUAL_POSITIONING_TYPE, "2.8","AbutmentCrown"),
    SINTERINGMETAL_Coping("Sintering-Metal", ToothEnum.TOOTH_INNER_CROWN_TYPE, "2.8","Coping"),
    SINTERINGMETAL_Crown("Sintering-Metal", ToothEnum.TOOTH_FULL_CROWN_TYPE, "2.8","Crown"),
    SINTERINGMETAL_CrownBridge("Sintering-Metal", ToothEnum.TOOTH_BRIDGE_TYPE, "3.5","CrownBridge"),
    SINTERINGMETAL_ImplantBridge("Sintering-Metal", ToothEnum.IMPLANT_BRIDGE, "3.5","ImplantBridge"),
    SINTERINGMETAL_OverStructure("Sintering-Metal", null, "3.5","OverStructure"),
    SINTERINGMETAL_Telescope("Sintering-Metal", null, "2.8","Telescope"),

    ZIRCONIA_Abutment("Zirconia", ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_TYPE, "2.8","Abutment"),
    ZIRCONIA_AbutmentBridge("Zirconia", ToothEnum.TOOTH_ROD_CLAMP_TYPE, "3.5","AbutmentBridge"),
    ZIRCONIA_AbutmentCrown_1("Zirconia", ToothEnum.TOOTH_SCREW_RETAINED_TYPE, "2.8","AbutmentCrown"),
    ZIRCONIA_AbutmentCrown_2("Zirconia", ToothEnum.TOOTH_SCREW_RETAINED_MANUAL_POSITIONING_TYPE, "2.8","AbutmentCrown"),
    ZIRCONIA_AbutmentCrown_3("Zirconia", ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_MANUAL_POSITIONING_TYPE, "2.8","AbutmentCrown"),
    ZIRCONIA_Coping("Zirconia", ToothEnum.TOOTH_INNER_CROWN_TYPE, "2.8","Coping"),
    ZIRCONIA_Crown("Zirconia", ToothEnum.TOOTH_FULL_CROWN_TYPE, "2.8","Crown"),
    ZIRCONIA_CrownBridge("Zirconia", ToothEnum.TOOTH_BRIDGE_TYPE, "3.5","CrownBridge"),
    ZIRCONIA_ImplantBridge("Zirconia", ToothEnum.IMPLANT_BRIDGE,"3.5","ImplantBridge"),
    ZIRCONIA_Inlay("Zirconia", ToothEnum.TOOTH_INLAY_TYPE, "2.8","Inlay"),
    ZIRCONIA_Onlay("Zirconia", ToothEnum.TOOTH_HIGH_INLAY_TYPE, "2.8","Onlay"),
    ZIRCONIA_OverStructure("Zirconia", null, "3.5","OverStructure"),
    ZIRCONIA_PartialDenture("Zirconia", null, "3.5","PartialDenture"),
    ZIRCONIA_Post("Zirconia",ToothEnum.POST_CORE, "2.8","Post"),
    ZIRCONIA_Telescope("Zirconia",null, "2.8","Telescope"),
    ZIRCONIA_Veneer("Zirconia", ToothEnum.TOOTH_VENEER_TYPE, "2.8","Veneer"),
    ZIRCONIA_uTVeneer("Zirconia", null, "2.8","uTVeneer"),

    /**
     * These four have a null tooth type and an empty cam style. Each is the only constant of its
     * material, so the cam style lookup returns it for any cam style through the material
     * fallback.
     */
    TI("TI", null, "4",""),
    CoCr("CoCr", null, "4",""),
    BicolorPMMA("BicolorPMMA", null, "6.5",""),
    Aluminum("Aluminum", null, "4",""),
    ;
    /**
     * Compared with equals in one lookup and with equalsIgnoreCase in the other. Every constant
     * sets it to a non-null value.
     */
    public final String material;
    /**
     * Null for entries that are not tied to a tooth type. These match a tooth-type lookup only
     * when null is passed.
     */
    public final ToothEnum toothEnum;
    /**
     * An empty string for the TI, CoCr, BicolorPMMA and Aluminum entries.
     */
    public final String camStyleType;
    /**
     * Kept as text ("2.8", "3.5", "4", "6.5"), so callers parse it themselves.
     */
    public final String offsetDistance;

    /**
     * The parameter order puts offsetDistance before camStyleType, unlike the field order. Both
     * are Strings, so swapping them in a new constant compiles but stores the label as the
     * distance.
     */
    DefaultColCheckEnum(String material,ToothEnum toothEnum,String offsetDistance,String camStyleType){
        this.material = material;
        this.offsetDistance = offsetDistance;
        this.toothEnum = toothEnum;
        this.camStyleType = camStyleType;
    }

    /**
     * 根据material和toothEnum获取
     */
    public static DefaultColCheckEnum getByMaterialAndToothEnum(String material, ToothEnum toothEnum) {

        // Scans in declaration order, so the first constant that matches is returned.
        for (DefaultColCheckEnum value : DefaultColCheckEnum.values()) {
            // Objects.equals lets a null argument match constants declared with a null tooth type.
            // A null material matches nothing, because value.material.equals(null) is false.
            if(value.material.equals(material) && Objects.equals(value.toothEnum, toothEnum)){
                return value;
            }
        }
        // Returned when no constant matches. For example, ("Glass", ToothEnum.POST_CORE) gives
        // null because Glass has no Post entry.
        return null;
    }

    /**
     * 根据material和camStyleType获取, 找不到时返回该材料的第一项
     */
    public static DefaultColCheckEnum getByMaterialAndCamStyleType(String material,String camStyleType) {

        for (DefaultColCheckEnum value : DefaultColCheckEnum.values()) {
            // When the material is exactly "Premill", the first Premill constant is returned
            // whatever the cam style is. A null material fails the first test, so material.equals
            // is never reached. Lowercase "premill" skips this branch, but the fallback loop still
            // ends on the same constant.
            if(value.material.equalsIgnoreCase(material) && material.equals("Premill")){
                return value;
            }
            // Both comparisons ignore case, so ("zirconia", "CROWN") returns ZIRCONIA_Crown. A
            // null camStyleType never matches here and drops to the fallback loop.
            if(value.material.equalsIgnoreCase(material) && value.camStyleType.equalsIgnoreCase(camStyleType)){
                return value;
            }
        }
        // This second pass is reached only if no cam style matched. It returns the first constant
        // of the material, so ("Zirconia", "Bitesplint") yields ZIRCONIA_Abutment.
        for (DefaultColCheckEnum value : DefaultColCheckEnum.values()) {
            if(value.material.equalsIgnoreCase(material)){
                return value;
            }
        }
        // Reached only when the material, or a null one, matches no constant at all.
        return null;
    }
}
