/*
 * Keeps one subscription record per staff id and topic, with a subscribe flag that subscribe and
 * unsubscribe switch instead of deleting the record. Both go through safeCreateOrUpdate. It first
 * tries a plain update and only takes a lock on the interned "staffId-topic" string when it must
 * check for and insert a record. getStaffIdsByTopic reads only the records whose flag is true.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.StaffMessageTopic;
import com.prinono.dentalstation.service.StaffMessageTopicService;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class StaffMessageTopicServiceImpl extends ServiceImpl<StaffMessageTopic> implements StaffMessageTopicService {

	@Override
	public void subscribe(String staffId, String topic) {
		//此处并发点有点多
		safeCreateOrUpdate(staffId, topic, Boolean.TRUE);
	}

	@Override
	public void unsubscribe(String staffId, String topic) {
		safeCreateOrUpdate(staffId, topic, Boolean.FALSE);
	}

	@Override
	public StaffMessageTopic getByStaffIdAndTopic(String staffId, String topic) {
		return lambdaQuery()
				.eq(StaffMessageTopic::getStaffId, staffId)
				.eq(StaffMessageTopic::getTopic, topic)
				.one();
	}

	@Override
	public void saveStaffTopic(String staffId, String topic, Boolean subscribeFlag) {
		StaffMessageTopic staffMessageTopic = new StaffMessageTopic();
		staffMessageTopic.setStaffId(staffId);
		staffMessageTopic.setTopic(topic);
		staffMessageTopic.setSubscribe(subscribeFlag);
		save(staffMessageTopic);
	}

	@Override
	public List<String> getStaffIdsByTopic(String topic) {
		return lambdaQuery()
				.eq(StaffMessageTopic::getTopic, topic)
				.eq(StaffMessageTopic::getSubscribe, Boolean.TRUE)
				.list()
				.stream()
				.map(StaffMessageTopic::getStaffId)
				.collect(Collectors.toList());
	}

	private void safeCreateOrUpdate(String staffId, String topic, Boolean subscribeFlag) {
		// Fast path: when the update reports success, no lock is taken.
		boolean update = update(staffId, topic, subscribeFlag);
		if (update) {
			return;
		}
		// Interning yields one shared String object for equal keys. Calls for the same staff and
		// topic in this JVM therefore wait on one monitor, while other pairs proceed. Re-reading
		// inside the lock lets a second caller see the record the first one inserted and avoid a
		// duplicate insert.
		synchronized ((staffId + "-" + topic).intern()) {
			StaffMessageTopic staffTopic = getByStaffIdAndTopic(staffId, topic);
			if (staffTopic == null) {
				saveStaffTopic(staffId, topic, subscribeFlag);
			} else {
				// The update is repeated only when the stored flag differs from the requested one.
				if (!staffTopic.getSubscribe().equals(subscribeFlag)) {
					update(staffId, topic, subscribeFlag);
				}
			}
		}
	}

	private boolean update(String staffId, String topic, Boolean subscribeFlag) {
		return lambdaUpdate()
				.set(StaffMessageTopic::getSubscribe, subscribeFlag)
				.eq(StaffMessageTopic::getStaffId, staffId)
				.eq(StaffMessageTopic::getTopic, topic)
				.update();
	}
}
