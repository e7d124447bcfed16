/*
 * One up3d customer, given as an id and a display name.
 */
package com.prinono.dentalstation.entity.response;

import lombok.Data;

/**
 * up3d客户列表项
 */
@Data
public class Up3dCustomerItemRes {

    private Long id;

    private String customerName;
}
