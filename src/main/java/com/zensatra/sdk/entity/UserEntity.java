/*
 * Logged-in user. uid, username and token have only getters, so they come from a reflective JSON
 * mapping. roleid and mhtOrderNo can also be set afterwards.
 */
package com.zensatra.sdk.entity;

/**
 * 登录用户
 */
public class UserEntity {
    private String uid;
    private String username;
    private String token;
    private String roleid;
    private String mhtOrderNo;

    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public String getToken() {
        return token;
    }

    public String getRoleid() {
        return roleid;
    }

    public void setRoleid(String roleid) {
        this.roleid = roleid;
    }

    public String getMhtOrderNo() {
        return mhtOrderNo;
    }

    public void setMhtOrderNo(String mhtOrderNo) {
        this.mhtOrderNo = mhtOrderNo;
    }
}
