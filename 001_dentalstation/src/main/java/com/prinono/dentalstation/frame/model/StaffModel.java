package com.prinono.dentalstation.frame.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 登录员工信息，token 中保存的内容
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StaffModel {

    /**
     * 员工id
     */
    private String id;

    /**
     * 员工姓名
     */
    private String staffName;

    /**
     * 工号
     */
    private String jobNumber;

}
