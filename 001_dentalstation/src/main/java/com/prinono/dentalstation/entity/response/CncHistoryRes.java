/*
 * Extends CncHistory with one attached nc file. The Lombok-generated equals and hashCode also
 * compare the inherited CncHistory fields.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.entity.mongo.CncHistory;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class CncHistoryRes extends CncHistory {
    
    private OrderCamNcFile ncFile;
}
