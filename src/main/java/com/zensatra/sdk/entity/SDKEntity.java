/*
 * Plain holder for the game id and game key, each readable and writable, with no checks on either.
 */
package com.zensatra.sdk.entity;

/**
 * 游戏id与key
 */
public class SDKEntity {
    private String gid;
    private String gkey;

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getGkey() {
        return gkey;
    }

    public void setGkey(String gkey) {
        this.gkey = gkey;
    }
}
