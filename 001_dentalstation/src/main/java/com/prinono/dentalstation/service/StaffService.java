/*
 * Declares the staff service on the generic IService. It covers initial data and role checks,
 * saving and updating staff, lookup by job number, paging, issuing a token from a LoginReq,
 * password change, admin toggles, and maps by id or job number.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.model.PageResult;
import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.entity.mongo.Staff;
import com.prinono.dentalstation.entity.request.LoginReq;
import com.prinono.dentalstation.entity.request.UpdatePasswordReq;
import com.prinono.dentalstation.frame.model.PageQuery;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 员工表 服务类
 * </p>
 */
public interface StaffService extends IService<Staff> {

    void initData();

    void checkRole();

    String saveStaff(Staff staff);

    Staff getByJobNumber(String jobNumber);

    PageResult<Staff> page(PageQuery<Void> query);

    String token(LoginReq loginReq);

    void update(Staff staff);

    void updateMyPassword(UpdatePasswordReq updatePasswordReq);

    /**
     * Both map getters key Staff by a String. One takes any Collection of ids, the other a List of
     * job numbers.
     */
    Map<String, Staff> getIdMap(Collection<String> techList);

    Map<String, Staff> getJobNumberMap(List<String> jobNumbers);

    Boolean getShowInit();

    void setAdmin(String id);

    void cancelAdmin(String id);
}
