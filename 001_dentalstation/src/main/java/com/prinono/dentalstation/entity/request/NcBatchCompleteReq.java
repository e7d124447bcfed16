package com.prinono.dentalstation.entity.request;

import java.util.List;

import lombok.Data;

/**
 * 批量完成NC文件请求实体类，用于接收批量完成NC文件任务的请求参数，
 * 包含了要完成的NC文件ID列表。
 */
@Data
public class NcBatchCompleteReq {

    /**
     * NC文件ID列表，用于指定要批量完成的NC文件的ID集合。
     */
    private List<String> ncFileIds;

}
