/*
 * Declares binding of intraoral scanners: binding, unbinding with a Boolean result, updating the
 * limit flag of a binding, and a paged list of ContractIntraoralDto. The page query carries no
 * filter payload, since its type argument is Void.
 */
package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.dto.ContractIntraoralDto;
import com.prinono.dentalstation.entity.request.BindIntraoralReq;
import com.prinono.dentalstation.entity.request.UpdateIntraoralLimitReq;
import com.prinono.dentalstation.frame.model.PageQuery;

import java.util.List;

public interface IntroralService {

    /**
     * 绑定口扫
     */
    void bind(BindIntraoralReq param);

    /**
     * 修改绑定
     */
    void updateIntraoralBeingLimited(UpdateIntraoralLimitReq param);

    /**
     * 获取绑定列表分页数据
     */
    List<ContractIntraoralDto> getContractIntraoralPage(PageQuery<Void> query);

    /**
     * 解绑口扫机
     */
    Boolean unBind(String id);
}
