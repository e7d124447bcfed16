package com.prinono.dentalstation.entity.enums;

public enum OrderAutoCamStatusEnum {
    IN_PROGRESS(0), // 进行中
    TO_BE_CONFIRMED(1), // 待确认（use in cad auto cam）
    CAM_FAIL(2), // 排版失败
    COMPLETED(3), // 已完成
    OBSOLETE(4), // 作废（使用手动编辑排版保存后，会将之前的自动排版订单作废）
    DELETED(5); // 删除（删除订单）

    /**
     * Codes currently equal the ordinals. Store the code anyway, since inserting a constant would
     * shift the ordinals.
     */
    public final int code;

    OrderAutoCamStatusEnum(int code) {
        this.code = code;
    }
}
