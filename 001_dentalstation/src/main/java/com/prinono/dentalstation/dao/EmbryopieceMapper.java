/*
 * Serves SysEmbryopiece records from config/embryopiece.json and narrows them by a request's type,
 * color and height. getByFilter starts from the full loaded list and applies each filter only when
 * the matching request field is non-null, so the set conditions combine with AND and an all-null
 * request returns everything. Three sample JSON constants show the record shape, with configJson
 * and colorschemeJson nested as escaped JSON strings inside the outer object.
 */
package com.prinono.dentalstation.dao;

import com.prinono.dentalstation.entity.entity.sys.SysEmbryopiece;
import com.prinono.dentalstation.entity.request.EmbryopieceReq;
import com.prinono.dentalstation.frame.annotation.SysConfigMapper;
import com.prinono.dentalstation.frame.configreader.ConfigMapper;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
@SysConfigMapper("config/embryopiece.json")
public class EmbryopieceMapper extends ConfigMapper<SysEmbryopiece> {

    /**
     * Sample record of type 4 whose configJson holds diameter, enlargeScale, holeDiameter and
     * thickness entries, each with key, unit and value, plus a bare thick number; the inner JSON
     * is escaped twice because it sits as a string inside the outer JSON.
     */
    public static final String BAR_STOCK_EXAMPLE = "{\"specification\":\"D16mm-L20mm\",\"type\":4," +
            "\"provideCompanyName\":\"examplemaker\",\"height\":\"20.00\",\"diam\":\"50.000000\"," +
            "\"sysMaterialName\":\"Premill\",\"configJson\":\"{\\\"diameter\\\":" +
            "{\\\"key\\\":\\\"diameter\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":16}," +
            "\\\"enlargeScale\\\":{\\\"key\\\":\\\"enlargeScale\\\"," +
            "\\\"unit\\\":\\\"mm\\\",\\\"value\\\":1},\\\"holeDiameter\\\":{" +
            "\\\"key\\\":\\\"holeDiameter\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":3}," +
            "\\\"thick\\\":20,\\\"thickness\\\":{\\\"key\\\":\\\"thickness\\\"," +
            "\\\"unit\\\":\\\"mm\\\",\\\"value\\\":20}}\",\"colorName\":\"W\"," +
            "\"colorschemeJson\":\"{\\\"items\\\":[{\\\"colorName\\\":\\\"W\\\"," +
            "\\\"colorRgb\\\":\\\"255, 255, 255\\\",\\\"isGradualChange\\\":true,\\\"weight\\\":100}]," +
            "\\\"name\\\":\\\"W\\\"}\"}";

    /**
     * Sample record of type 2 whose configJson describes the piece by width, length and thickness
     * plus hole diameter, hole position and center-hole settings.
     */
    public static final String PORCELAIN_CUBE_EXAMPLE = "{\"specification\":\"W14mm-L18mm-H12mm\"," +
            "\"type\":2,\"provideCompanyName\":\"examplemaker\",\"height\":\"12.00\",\"diam\":\"0.000000\"," +
            "\"sysMaterialName\":\"Glass\",\"configJson\":\"{\\\"enlargeScale\\\":{" +
            "\\\"key\\\":\\\"enlargeScale\\\",\\\"unit\\\":\\\"mm\\\"," +
            "\\\"value\\\":1},\\\"holeDiameter\\\":{\\\"key\\\":\\\"holeDiameter\\\"," +
            "\\\"unit\\\":\\\"mm\\\",\\\"value\\\":0.00}," +
            "\\\"holePosition\\\":{\\\"key\\\":\\\"holePosition\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":0.00}," +
            "\\\"isCenterHole\\\":{\\\"key\\\":\\\"isCenterHole\\\",\\\"unit\\\":\\\"Boolean\\\",\\\"value\\\":false}," +
            "\\\"lngth\\\":{\\\"key\\\":\\\"length\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":18}," +
            "\\\"thick\\\":12,\\\"thickness\\\":{\\\"key\\\":\\\"thickness\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":12}," +
            "\\\"width\\\":{\\\"key\\\":\\\"width\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":14}}\"," +
            "\"colorName\":\"W\",\"colorschemeJson\":\"{\\\"enlargeScale\\\":{\\\"key\\\":\\\"enlargeScale\\\"," +
            "\\\"unit\\\":\\\"mm\\\",\\\"value\\\":1},\\\"holeDiameter\\\":{\\\"key\\\":\\\"holeDiameter\\\"," +
            "\\\"unit\\\":\\\"mm\\\",\\\"value\\\":0.00},\\\"holePosition\\\":{\\\"key\\\":\\\"holePosition\\\"," +
            "\\\"unit\\\":\\\"mm\\\",\\\"value\\\":0.00},\\\"isCenterHole\\\":{\\\"key\\\":\\\"isCenterHole\\\"," +
            "\\\"unit\\\":\\\"Boolean\\\",\\\"value\\\":false},\\\"lngth\\\":{\\\"key\\\":\\\"length\\\"," +
            "\\\"unit\\\":\\\"mm\\\",\\\"value\\\":18},\\\"thick\\\":12," +
            "\\\"thickness\\\":{\\\"key\\\":\\\"thickness\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":12}," +
            "\\\"width\\\":{\\\"key\\\":\\\"width\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":14}," +
            "\\\"hardness\\\":{\\\"key\\\":\\\"hardness\\\",\\\"unit\\\":\\\"MPa\\\",\\\"value\\\":5600}}\"}";


    /**
     * Sample record of type 1 whose colorschemeJson blends three items with weights 66, 34 and 0,
     * summing to 100, under the scheme name A1.
     */
    public static final String ROUND_CAKES = "{\"specification\":\"D98mm-H30mm\",\"type\":1," +
            "\"provideCompanyName\":\"examplemaker\",\"height\":\"30.00\",\"diam\":\"98.000000\"," +
            "\"sysMaterialName\":\"Zirconia\",\"configJson\":\"{\\\"diameter\\\":{\\\"key\\\":\\\"diameter\\\"," +
            "\\\"unit\\\":\\\"mm\\\",\\\"value\\\":98},\\\"enlargeScale\\\":{\\\"key\\\":\\\"enlargeScale\\\"," +
            "\\\"unit\\\":\\\"mm\\\",\\\"value\\\":1.30},\\\"hasSteps\\\":{\\\"key\\\":\\\"hasSteps\\\"," +
            "\\\"unit\\\":\\\"Boolean\\\",\\\"value\\\":true},\\\"thick\\\":30," +
            "\\\"thickness\\\":{\\\"key\\\":\\\"thickness\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":30}}\"," +
            "\"colorName\":\"A1\",\"colorschemeJson\":\"{\\\"items\\\":[{\\\"colorName\\\":\\\"1A223\\\"," +
            "\\\"colorRgb\\\":\\\"223, 220, 202\\\",\\\"isGradualChange\\\":true,\\\"weight\\\":66}," +
            "{\\\"colorName\\\":\\\"1A216\\\",\\\"colorRgb\\\":\\\"216, 213, 198\\\"," +
            "\\\"isGradualChange\\\":true,\\\"weight\\\":34}," +
            "{\\\"colorName\\\":\\\"1A209\\\",\\\"colorRgb\\\":\\\"209, 207, 195\\\"," +
            "\\\"isGradualChange\\\":true,\\\"weight\\\":0}]," +
            "\\\"name\\\":\\\"A1\\\"}\"}";


    /**
     * Runs up to three passes over getAll(); for example type 1, color A1 and height "20" keeps
     * only entries of type 1 with colorName A1 whose height exceeds 20.
     */
    public List<SysEmbryopiece> getByFilter(EmbryopieceReq embryopieceReq) {
        List<SysEmbryopiece> collect = this.getAll();
        // A null type skips this pass; otherwise only entries of the requested type remain.
        if (embryopieceReq.getType() != null) {
            collect = collect.stream().filter(r -> r.getType() == embryopieceReq.getType())
                .collect(Collectors.toList());
        }
        // The color is compared with each entry's colorName exactly, case included.
        if (embryopieceReq.getColor() != null) {
            collect = collect.stream().filter(r -> r.getColorName().equals(
                embryopieceReq.getColor())).collect(Collectors.toList());
        }
        if (embryopieceReq.getHeight() != null) {
            // The height string is parsed as a BigDecimal, so a non-numeric value throws
            // NumberFormatException before this pass filters anything.
            BigDecimal height = new BigDecimal(embryopieceReq.getHeight());
            // compareTo(height) == 1 keeps only strictly greater heights: with request "20", an
            // entry of 20.00 is dropped because compareTo ignores scale and gives 0, while 30.00
            // is kept.
            collect = collect.stream().filter(r -> r.getHeight()
                .compareTo(height) == 1).collect(Collectors.toList());
        }
        // With every request field null this is the getAll() result itself, unfiltered.
        return collect;
    }
}
