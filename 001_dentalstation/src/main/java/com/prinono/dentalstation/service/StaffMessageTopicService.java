/*
 * Declares the service for staff topic subscriptions on the generic IService, keyed by staff id
 * and topic string. It offers subscribe, unsubscribe, lookup, a save with an open flag, and a
 * listing of staff ids for a topic.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.entity.mongo.StaffMessageTopic;

import java.util.List;

/**
 * <p>
 * 员工消息订阅主题 服务类
 * </p>
 */
public interface StaffMessageTopicService extends IService<StaffMessageTopic> {

    void subscribe(String staffId, String topic);

    void unsubscribe(String staffId, String topic);

    StaffMessageTopic getByStaffIdAndTopic(String staffId, String topic);

    void saveStaffTopic(String staffId, String topic, Boolean open);

    List<String> getStaffIdsByTopic(String topic);
}
