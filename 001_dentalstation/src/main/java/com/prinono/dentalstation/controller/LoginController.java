/*
 * Login endpoints: token exchanges a LoginReq for a token string through StaffService, and ping
 * gives a fixed reply. There is no class-level @NoRequireLogin, so each method carries it itself.
 */
package com.prinono.dentalstation.controller;

import com.prinono.dentalstation.entity.request.LoginReq;
import com.prinono.dentalstation.frame.annotation.NoRequireLogin;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.service.StaffService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/login")
public class LoginController {

    @Autowired
    private StaffService staffService;

    @NoRequireLogin
    @PostMapping("/token")
    public R<String> token(@RequestBody LoginReq loginReq) {
        // The String from staffService.token goes back inside R.success; failed logins are handled
        // by the service.
        return R.success(staffService.token(loginReq));
    }

    @NoRequireLogin
    @GetMapping("/ping")
    public R<String> ping() {
        // Always replies "pong" without touching any service, so clients can use it to check that
        // the server is reachable.
        return R.success("pong");
    }

}
