package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 判断机型名称是否可用
 */
@Data
public class JudgeMachineNameReq {
    // 机型ID，编辑时传
    private Integer id;

    // 机型名称
    private String name;
}
