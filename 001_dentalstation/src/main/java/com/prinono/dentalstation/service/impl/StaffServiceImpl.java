/*
 * Manages staff accounts: seeding a first account, keeping job numbers unique on create and
 * update, issuing login tokens, changing the current user's password, and granting or revoking the
 * admin role. checkRole promotes the record with id "1" when no staff holds the admin role. The
 * showInit flag connects initData, token and getShowInit to decide whether the first-run prompt
 * still appears.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.model.PageResult;
import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.Staff;
import com.prinono.dentalstation.entity.request.LoginReq;
import com.prinono.dentalstation.entity.request.UpdatePasswordReq;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.PageQuery;
import com.prinono.dentalstation.frame.model.Role;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.frame.model.StaffModel;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.service.MessageWebSocketService;
import com.prinono.dentalstation.service.StaffService;
import com.prinono.dentalstation.util.DateUtil;
import com.prinono.dentalstation.util.JwtUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

@Service
@Slf4j
public class StaffServiceImpl extends ServiceImpl<Staff> implements StaffService {

	@Autowired
	private MessageWebSocketService messageWebSocketService;

	@Override
	public void initData() {
		// A seed account with job number "001" and showInit true is created only when no record
		// with id "1" is found. The first login of "001" clears showInit again.
		Staff staff = getById("1");
		if (staff == null) {
			staff = new Staff();
			staff.setStaffName("Admin");
			staff.setJobNumber("001");
			staff.setPassword("admin");
			staff.setGmtCreate(DateUtil.nowByStamp());
			staff.setShowInit(Boolean.TRUE);
			save(staff);
			log.info("执行初始化管理员账户成功");
		}
	}

	@Override
	public void checkRole() {
		// Any single admin found skips the promotion.
		Staff staff = lambdaQuery().eq(Staff::getRole, Role.ADMIN.code).one();
		if (staff == null) {
			// 没有管理员时，将第一个账户设为管理员
			lambdaUpdate().set(Staff::getRole, Role.ADMIN.code).eq(Staff::getId, "1").update();
		}
	}

	@Override
	public String saveStaff(Staff staff) {
		// A duplicate job number throws JOB_NUMBER_EXISTS before anything is written.
		Staff exists = getByJobNumber(staff.getJobNumber());
		if (exists != null) {
			throw GlobalException.except(StateCode.JOB_NUMBER_EXISTS);
		}
		// Clearing the id makes the incoming object a new record, whatever id the caller sent.
		staff.setId(null);
		staff.setGmtCreate(DateUtil.nowByStamp());
		// A null or blank password falls back to "123456".
		if (!StringUtils.hasText(staff.getPassword())) {
			staff.setPassword("123456");
		}
		save(staff);
		return staff.getId();
	}

	@Override
	public Staff getByJobNumber(String jobNumber) {
		return lambdaQuery().eq(Staff::getJobNumber, jobNumber).one();
	}

	@Override
	public PageResult<Staff> page(PageQuery<Void> pageQuery) {
		return lambdaQuery().page(pageQuery.getCurrent(), pageQuery.getSize());
	}

	@Override
	public String token(LoginReq loginReq) {
		// Job number and password must match together. A mismatch in either gives the same
		// LOGIN_NO_STAFF error.
		Staff staff = lambdaQuery()
				.eq(Staff::getJobNumber, loginReq.getJobNumber())
				.eq(Staff::getPassword, loginReq.getPassword())
				.one();
		if (staff == null) {
			throw GlobalException.except(StateCode.LOGIN_NO_STAFF);
		}
		// The first login of the "001" account turns showInit off and saves it. From then on
		// getShowInit reports false.
		if (staff.getJobNumber().equals("001")) {
			if (staff.getShowInit()) {
				staff.setShowInit(false);
				updateById(staff);
			}
		}
		StaffModel staffModel = new StaffModel(
				staff.getId(),
				staff.getStaffName(),
				staff.getJobNumber()
		);
		String token = JwtUtil.createToken(staffModel);
		// The token is built before the online check. If the staff already has a live session, the
		// LOGIN_OTHER exception still carries the new token as its payload.
		if (messageWebSocketService.isOnline(staff.getId())) {
			throw GlobalException.except(StateCode.LOGIN_OTHER.code, StateCode.LOGIN_OTHER.message, token);
		}
		return token;
	}

	@Override
	public void update(Staff req) {
		// The check skips a blank job number and accepts the staff's own current number. Only then
		// does updateById write the request fields.
		checkUpdateJobNumber(req.getId(), req.getJobNumber());
		updateById(req);
	}

	@Override
	public void updateMyPassword(UpdatePasswordReq req) {
		String staffId = SecurityContext.getStaffId();
		Staff my = getById(staffId);
		// The stored password must equal the old one. The update object carries only the id and
		// the new password, which falls back to "123456" when blank.
		if (!my.getPassword().equals(req.getOldPassword())) {
			throw GlobalException.except(StateCode.OLD_PASSWORD_WRONG);
		}
		Staff staff = new Staff();
		staff.setId(staffId);
		if (StringUtils.hasText(req.getPassword())) {
			staff.setPassword(req.getPassword());
		} else {
			staff.setPassword("123456");
		}
		updateById(staff);
	}

	@Override
	public Map<String, Staff> getIdMap(Collection<String> ids) {
		if (ObjectUtils.isEmpty(ids)) {
			return new HashMap<>();
		}
		List<Staff> staff = getByIds(ids);
		// Collectors.toMap throws on duplicate keys. Stored ids are unique, so each id maps to one
		// staff.
		return staff.stream().collect(Collectors.toMap(Staff::getId, s -> s));
	}

	@Override
	public Map<String, Staff> getJobNumberMap(List<String> jobNumbers) {
		if (ObjectUtils.isEmpty(jobNumbers)) {
			return new HashMap<>();
		}
		List<Staff> staff = lambdaQuery().in(Staff::getJobNumber, new ArrayList<>(jobNumbers)).list();
		// Duplicate job numbers would make toMap throw. This relies on the uniqueness that
		// saveStaff and update enforce.
		return staff.stream().collect(Collectors.toMap(Staff::getJobNumber, s -> s));
	}

	private void checkUpdateJobNumber(String id, String jobNumber) {
		if (!StringUtils.hasText(jobNumber)) {
			return;
		}
		Staff staff = getByJobNumber(jobNumber);
		if (staff == null) {
			return;
		}
		// Finding one's own record under the job number is not a conflict, so keeping the same
		// number passes.
		if (staff.getId().equals(id)) {
			return;
		}
		throw GlobalException.except(StateCode.JOB_NUMBER_EXISTS);
	}

	@Override
	public Boolean getShowInit() {
		// 已有账户关闭了初始化提示，则不弹窗
		List<Staff> staffs = lambdaQuery().eq(Staff::getShowInit, Boolean.FALSE).list();
		// The method returns true only while no staff has showInit set to false. Once any account
		// clears it, the prompt stays off for everyone.
		if (ObjectUtils.isEmpty(staffs)) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	@Override
	public void setAdmin(String staffId) {
		updateAdmin(staffId, true);
	}

	@Override
	public void cancelAdmin(String staffId) {
		updateAdmin(staffId, false);
	}

	private void updateAdmin(String staffId, boolean isAdmin) {
		if (!isAdmin) {
			// Revoking runs under this bean's monitor, so concurrent revocations in this instance
			// are checked one after another. For example, with admins A and B revoked at the same
			// time, the second call sees a single admin with its own id and throws
			// CANCEL_ADMIN_FAILED.
			synchronized (this) {
				Staff staff = getById(staffId);
				// A staff who is not an admin is left unchanged. Revoking sets the role to an
				// empty string.
				if (Role.ADMIN.code.equals(staff.getRole())) {
					List<Staff> list = lambdaQuery().eq(Staff::getRole, Role.ADMIN.code).list();
					if (list.size() == 1 && list.get(0).getId().equals(staffId)) {
						// 至少保留一个管理员
						throw GlobalException.except(StateCode.CANCEL_ADMIN_FAILED);
					}
					lambdaUpdate().set(Staff::getRole, "")
							.eq(Staff::getId, staffId)
							.update();
				}
			}
			return;
		}
		// Granting can only add admins, so it needs no lock or count check.
		lambdaUpdate().set(Staff::getRole, Role.ADMIN.code)
				.eq(Staff::getId, staffId)
				.update();
	}
}
