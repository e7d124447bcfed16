/*
 * Wraps a list of registry DTOs; Lombok @Data generates its accessors.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.RegistryDto;

import java.util.List;

import lombok.Data;

@Data
public class RegistryRes {
    private List<RegistryDto> registryList;
}
