/*
 * Example endpoints under /user. login builds an AuthorizationInfo from the given name and returns
 * a PC JWT made by JwtTemplate. info and admin are guarded by @Permission, and info reads the user
 * back from the verified token.
 */
package com.cloud.boot.example;

import com.cloud.boot.jwt.AuthorizationInfo;
import com.cloud.boot.jwt.JwtTemplate;
import com.cloud.boot.permission.Permission;
import com.cloud.boot.util.datawrap.ResultDataWrap;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例: 登录签发token, 以及@Permission保护的方法
 */
@RestController
@RequestMapping("/user")
public class UserController {

    @Autowired
    private JwtTemplate jwtTemplate;

    /**
     * 登录: 签发PC token(绑定redis, 写入_.USR cookie, 挤掉该用户之前的登录)
     */
    @PostMapping("/login")
    public ResultDataWrap login(String name, HttpServletRequest request) throws Exception {
        AuthorizationInfo authorizationInfo = new AuthorizationInfo();
        authorizationInfo.setUser(name);
        // Only the exact name admin gets the admin role. Any other name, null included, gets user,
        // so only that login carries the role admin() asks for.
        authorizationInfo.addRole("admin".equals(name) ? "admin" : "user");
        authorizationInfo.getSetting().setRedisAuto(true);
        authorizationInfo.getSetting().setSqueeze(true);
        authorizationInfo.getSetting().setUTag(name);
        // The domain setting takes the host name from this request, e.g. localhost when the app is
        // called on localhost.
        authorizationInfo.getSetting().setDomain(request.getServerName());
        return new ResultDataWrap().putData(jwtTemplate.createPCJWT(authorizationInfo));
    }

    /**
     * 只要求已登录
     */
    @Permission
    @GetMapping("/info")
    public ResultDataWrap info() throws Exception {
        // The user comes from verifyJWT, not from a request parameter, so the reply shows whom the
        // token was issued to.
        return new ResultDataWrap().putData(jwtTemplate.verifyJWT().getUser());
    }

    /**
     * 需要admin角色
     */
    @Permission(roles = "admin")
    @GetMapping("/admin")
    public ResultDataWrap admin() {
        return new ResultDataWrap();
    }
}
