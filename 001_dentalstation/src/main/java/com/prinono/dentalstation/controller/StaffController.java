/*
 * Exposes /staff endpoints for staff accounts: listing and paging, reading one staff member,
 * saving and updating, deleting, admin rights, message topic subscriptions and the list of online
 * staff. Endpoints that act on the caller take the staff id from SecurityContext rather than from
 * the request, and reads of a single staff member clear the password before returning. Deletion
 * and the online list go through MessageWebSocketService. Only getShowInit and existsStaff are
 * marked @NoRequireLogin.
 */
package com.prinono.dentalstation.controller;

import com.prinono.dentalstation.entity.dto.OnlineStaffDto;
import com.prinono.dentalstation.entity.entity.mongo.Staff;
import com.prinono.dentalstation.entity.request.UpdatePasswordReq;
import com.prinono.dentalstation.frame.annotation.NoRequireLogin;
import com.prinono.dentalstation.frame.model.PageQuery;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.frame.websocket.message.MessageEntity;
import com.prinono.dentalstation.frame.websocket.message.MessageType;
import com.prinono.dentalstation.service.MessageWebSocketService;
import com.prinono.dentalstation.service.StaffMessageTopicService;
import com.prinono.dentalstation.service.StaffService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @apiNote 员工接口
 **/
@RestController
@RequestMapping("/staff")
public class StaffController {

    @Autowired
    private StaffService staffService;

    @Autowired
    private MessageWebSocketService messageWebSocketService;

    @Autowired
    private StaffMessageTopicService staffMessageTopicService;

    /**
     * @return 是否是初始化状态
     */
    @GetMapping("/getShowInit")
    @NoRequireLogin
    public R<Boolean> getShowInit() {
        return R.success(staffService.getShowInit());
    }

    /**
     * @apiNote 获取员工列表
     * @return 员工列表
     */
    @GetMapping("/list")
    public R<List<Staff>> list() {
        return R.success(staffService.list());
    }

    /**
     * @apiNote 员工分页
     * @param pageQuery 参数
     * @return 员工列表
     */
    @PostMapping("/page")
    public R<List<Staff>> page(@RequestBody PageQuery<Void> pageQuery) {
        return R.success(staffService.page(pageQuery));
    }


    /**
     * @apiNote 根据ID获取员工
     * @param id 员工ID
     * @return 员工
     */
    @GetMapping("/{id}")
    public R<Staff> getById(@PathVariable("id") String id) {
        // The password is set to null on the fetched object before it is returned, so the stored
        // password is not sent in the response; an unknown id gives success with null data.
        Staff staff = staffService.getById(id);
        if (staff != null) {
            staff.setPassword(null);
        }
        return R.success(staff);
    }

    /**
     * @apiNote 获取员工自己的信息
     * @return 员工信息
     */
    @GetMapping("/my")
    public R<Staff> my() {
        // Uses the caller's id from SecurityContext, so this always returns the signed-in staff
        // member, with the password cleared as in getById.
        Staff staff = staffService.getById(SecurityContext.getStaffId());
        if (staff != null) {
            staff.setPassword(null);
        }
        return R.success(staff);
    }

    /**
     * @apiNote 保存员工
     * @param staff 员工
     * @return ID
     */
    @PostMapping("/save")
    public R<String> save(@RequestBody Staff staff) {
        return R.success(staffService.saveStaff(staff));
    }

    /**
     * @apiNote 更新员工
     * @param staff 员工
     */
    @PostMapping("/update")
    public R<Void> update(@RequestBody Staff staff) {
        staffService.update(staff);
        return R.success();
    }

    /**
     * @apiNote 更新自己的基本信息
     * @param staff 员工
     */
    @PostMapping("/updateMyInfo")
    public R<Void> updateMyInfo(@RequestBody Staff staff) {
        // The body's id is overwritten with the caller's id, so whatever id the client sends, only
        // the caller's own record is updated.
        staff.setId(SecurityContext.getStaffId());
        staffService.update(staff);
        return R.success();
    }

    /**
     * @apiNote 更新自己密码
     */
    @PostMapping("/updateMyPassword")
    public R<Void> update(@RequestBody UpdatePasswordReq req) {
        // Shares the Java name update with the staff update above and is reached only through
        // /updateMyPassword; which staff member's password changes is decided inside
        // updateMyPassword.
        staffService.updateMyPassword(req);
        return R.success();
    }


    /**
     * @apiNote 删除员工
     * @param id 要删除的员工ID
     */
    @DeleteMapping("/delete")
    public R<Void> delete(@RequestParam("id") String id) {
        // The record is removed before STAFF_DELETE is pushed to the session addressed by the same
        // id, so the account is already gone when the message arrives.
        staffService.removeById(id);
        messageWebSocketService.push(id, MessageEntity.of(MessageType.STAFF_DELETE));
        return R.success();
    }

    /**
     * @apiNote 判断某个账号是否存在
     */
    @NoRequireLogin
    @GetMapping("/existsStaff/{jobNumber}")
    public R<Boolean> existsStaff(@PathVariable("jobNumber") String jobNumber) {
        // A null, empty or whitespace-only job number returns false at once, without a query.
        if (!StringUtils.hasText(jobNumber)) {
            return R.success(false);
        }
        // Looks up the staff by jobNumber; any match found by one() counts as existing.
        Staff staff = staffService.lambdaQuery().eq(Staff::getJobNumber, jobNumber).one();
        return R.success(staff != null);
    }

    /**
     * @apiNote 订阅推送信息
     */
    @GetMapping("/subscribeMessage/{topic}")
    public R<Void> subscribeMessage(@PathVariable("topic") String topic) {
        // The topic is bound to the caller's id from SecurityContext, so a staff member can
        // subscribe only themselves; unsubscribeMessage below works the same way.
        staffMessageTopicService.subscribe(SecurityContext.getStaffId(), topic);
        return R.success();
    }

    /**
     * @apiNote 退订推送信息
     */
    @GetMapping("/unsubscribeMessage/{topic}")
    public R<Void> unsubscribeMessage(@PathVariable("topic") String topic) {
        staffMessageTopicService.unsubscribe(SecurityContext.getStaffId(), topic);
        return R.success();
    }

    /**
     * @apiNote 返回当前连接的员工列表
     */
    @GetMapping("/onlineStaff")
    public R<List<OnlineStaffDto>> onlineStaff() {
        // The list comes from messageWebSocketService, the same service that handles the pushes,
        // not from staffService.
        return R.success(messageWebSocketService.onlineStaffList());
    }

    /**
     * @apiNote 设置为管理员
     */
    @GetMapping("/setAdmin/{staffId}")
    public R<Void> setAdmin(@PathVariable("staffId") String staffId) {
        // setAdmin and cancelAdmin take the target staff id from the path, not the caller's id.
        staffService.setAdmin(staffId);
        return R.success();
    }

    /**
     * @apiNote 取消管理员权限
     */
    @GetMapping("/cancelAdmin/{staffId}")
    public R<Void> cancelAdmin(@PathVariable("staffId") String staffId) {
        staffService.cancelAdmin(staffId);
        return R.success();
    }
}
