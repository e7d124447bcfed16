/*
 * Two-field request holder with Lombok-generated accessors, equals, hashCode, toString and
 * no-argument constructor.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.RegistryDto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StartScannerCalibrateReq {
    private List<RegistryDto> registryList;
    /**
     * Boxed, so null when unset.
     */
    private Integer scanType;
}
