/*
 * Records each CAD launch for an order as a new entry holding the current staff, the CAD type as a
 * string and a creation timestamp. The read methods sort by gmtCreate in descending order and take
 * the first entry, either for the current staff or for all staff on the order. Entries are only
 * added, never updated.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.StartSoftwareRecord;
import com.prinono.dentalstation.entity.enums.SoftwareTypeEnum;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.service.StartSoftwareRecordService;
import com.prinono.dentalstation.util.DateUtil;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class StartSoftwareRecordServiceImpl extends ServiceImpl<StartSoftwareRecord> implements StartSoftwareRecordService {

	@Override
	public void startCadRecord(String orderId, Integer cadType) {
		StartSoftwareRecord record = new StartSoftwareRecord();
		record.setOrderId(orderId);
		// The staff id comes from SecurityContext, so the call must run where a staff is bound to
		// the current request.
		record.setStaffId(SecurityContext.getStaffId());
		record.setSoftwareType(SoftwareTypeEnum.CAD.code);
		// The type is stored as a string and read back with Integer.valueOf, so a cadType of 3 is
		// stored as "3" and returned as 3.
		record.setSoftwareValue(String.valueOf(cadType));
		record.setGmtCreate(DateUtil.nowByStamp());
		save(record);
	}

	@Override
	public Integer getStaffLastStartCadType(String orderId) {
		// The extra staff filter returns the current staff's last launch, even when another staff
		// launched later on the same order.
		StartSoftwareRecord record = lambdaQuery()
				.eq(StartSoftwareRecord::getOrderId, orderId)
				.eq(StartSoftwareRecord::getStaffId, SecurityContext.getStaffId())
				.eq(StartSoftwareRecord::getSoftwareType, SoftwareTypeEnum.CAD.code)
				.orderByDesc(StartSoftwareRecord::getGmtCreate)
				.one();
		// The result is null when this staff has never launched CAD for the order.
		return record != null ? Integer.valueOf(record.getSoftwareValue()) : null;
	}

	@Override
	public Integer getLastStartCadType(String orderId) {
		StartSoftwareRecord record = getLastStartCadRecord(orderId);
		return record != null ? Integer.valueOf(record.getSoftwareValue()) : null;
	}

	@Override
	public StartSoftwareRecord getLastStartCadRecord(String orderId) {
		return lambdaQuery()
				.eq(StartSoftwareRecord::getOrderId, orderId)
				.eq(StartSoftwareRecord::getSoftwareType, SoftwareTypeEnum.CAD.code)
				.orderByDesc(StartSoftwareRecord::getGmtCreate)
				.one();
	}

	@Override
	public List<StartSoftwareRecord> getByOrderId(String orderId) {
		// This returns every software type for the order, in no particular order.
		return lambdaQuery()
				.eq(StartSoftwareRecord::getOrderId, orderId)
				.list();
	}
}
