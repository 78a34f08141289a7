/*
 * Game configuration returned by init. It has no setters or constructor, so its fields can only be
 * filled reflectively, by JSON key name.
 */
package com.zensatra.sdk.entity;

/**
 * 初始化返回的游戏配置
 */
public class InitEntity {
    private String gid;
    private String tip_status;
    private String popups_template_id;
    private int reg_popup;

    public String getGid() {
        return gid;
    }

    public String getTip_status() {
        return tip_status;
    }

    public String getPopups_template_id() {
        return popups_template_id;
    }

    public int getReg_popup() {
        return reg_popup;
    }
}
