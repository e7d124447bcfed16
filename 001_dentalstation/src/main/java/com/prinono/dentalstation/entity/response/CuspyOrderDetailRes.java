/*
 * Extends CuspyOrder with separate send and receive lists of style-unit items.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.entity.mongo.cuspy.CuspyOrder;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode(callSuper = true)
public class CuspyOrderDetailRes extends CuspyOrder {
    private List<CuspyStyleUnitItemRes> sendStyleUnitList;
    private List<CuspyStyleUnitItemRes> receiveStyleUnitList;
}
