package com.prinono.dentalstation.service;

import com.anwen.mongo.model.PageResult;
import com.prinono.dentalstation.entity.dto.Up3dUserContactDto;
import com.prinono.dentalstation.entity.dto.UpdentalOrderRefusePhraseDto;
import com.prinono.dentalstation.entity.dto.UpdentalPartnerDto;
import com.prinono.dentalstation.entity.dto.updental.UpdentalCompanyDto;
import com.prinono.dentalstation.entity.dto.updental.UpdentalOrderDetailDto;
import com.prinono.dentalstation.entity.dto.updental.UpdentalOrderDto;
import com.prinono.dentalstation.entity.request.OrderRefuseReq;
import com.prinono.dentalstation.entity.request.SendUpdentalRefuseEmailReq;
import com.prinono.dentalstation.entity.request.SendUpdentalRefuseSmsReq;
import com.prinono.dentalstation.entity.request.UpdentalModelReUploadReq;
import com.prinono.dentalstation.entity.request.UpdentalModelUpdateAllReq;
import com.prinono.dentalstation.entity.request.UpdentalOrderPageReq;
import com.prinono.dentalstation.frame.model.PageQuery;

import java.util.List;

/**
 * updental相关方法
 */
public interface UpdentalService {

    /**
     * 获取订单列表
     */
    PageResult<UpdentalOrderDto> getUpdentalOrderList(PageQuery<UpdentalOrderPageReq> req);

    /**
     * 获取待接收订单数量
     */
    Long getPendingOrderNum();

    /**
     * 获取订单详细
     */
    UpdentalOrderDetailDto getUpdentalOrderDetail(Integer orderId);

    /**
     * 更新订单状态
     */
    void handleOrderInfo(String handleUrl, Integer status, String orderNo);

    /**
     * 重新上传文件
     */
    void reUploadModel(UpdentalModelReUploadReq req);

    /**
     * 重新更新
     */
    void updateAllModel(UpdentalModelUpdateAllReq req);

    /**
     * 批量接收
     */
    void receiveOrderBatch(List<Integer> orderIds);

    /**
     * 拒绝订单
     */
    void refuseOrder(OrderRefuseReq req);

    /**
     * 获取发送方联系方式
     */
    Up3dUserContactDto getSenderContactRes(Integer orderId);

    /**
     * 发送短信
     */
    void sendRefuseSms(SendUpdentalRefuseSmsReq req);

    /**
     * 发送邮件
     */
    void sendRefuseEmail(SendUpdentalRefuseEmailReq req);

    /**
     * 保存短语
     */
    void saveRejectPhrase(String phrase);

    /**
     * 删除短语
     */
    void deleteRejectPhrase(Long id);

    /**
     * 获取短语模板
     */
    List<UpdentalOrderRefusePhraseDto> getRejectPhraseList();

    /**
     * 获取订单接收公司，公司id，公司名称（根据中心来！不会带有editUrl）
     */
    List<UpdentalCompanyDto> getReceiveCompany();

    /**
     * 获取合作伙伴列表
     */
    List<UpdentalPartnerDto> getUpdentalPartnerList();

    /**
     * 批量逻辑删除已提交的订单
     */
    void batchDhDeleteSentOrder(List<Integer> orderIds);

    /**
     * 批量恢复删除的订单
     */
    void batchRestoreDhDelete(List<Integer> orderIds);

    /**
     * 批量逻辑删除订单
     */
    void batchDelete(List<Integer> orderIds);
}
