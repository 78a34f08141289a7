/*
 * Holds the SDK's runtime state in one lazily created object reached through getInstance: the game
 * id and key, the channel data, the configuration returned by init, the logged-in user, a login
 * flag and app parameters. Each part is read or replaced through its own getter or setter, with no
 * derivation or checks. So every field stays null or false until other code sets it.
 */
package com.zensatra.sdk.core;

import com.zensatra.sdk.entity.ChannelEntity;
import com.zensatra.sdk.entity.InitEntity;
import com.zensatra.sdk.entity.SDKEntity;
import com.zensatra.sdk.entity.UserEntity;

/**
 * sdk运行时信息
 */
public class JZInfo {
    /**
     * Lazily created and never replaced. The test resets single parts, such as setInitInfo(null),
     * rather than the instance itself.
     */
    private static JZInfo instance;
    private SDKEntity sdkInfo;
    private ChannelEntity channelInfo;
    private InitEntity initInfo;
    private UserEntity userInfo;
    /**
     * Kept apart from userInfo, so setting one of them leaves the other unchanged.
     */
    private boolean isLogined;
    private String appParams;

    public static JZInfo getInstance() {
        if (instance == null) {
            instance = new JZInfo();
        }
        return instance;
    }

    public SDKEntity getSdkInfo() {
        return sdkInfo;
    }

    public void setSdkInfo(SDKEntity sdkInfo) {
        this.sdkInfo = sdkInfo;
    }

    public ChannelEntity getChannelInfo() {
        return channelInfo;
    }

    public void setChannelInfo(ChannelEntity channelInfo) {
        this.channelInfo = channelInfo;
    }

    public InitEntity getInitInfo() {
        return initInfo;
    }

    public void setInitInfo(InitEntity initInfo) {
        this.initInfo = initInfo;
    }

    public UserEntity getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserEntity userInfo) {
        this.userInfo = userInfo;
    }

    public boolean getIsLogined() {
        return isLogined;
    }

    public void setIsLogined(boolean isLogined) {
        this.isLogined = isLogined;
    }

    public void setAppParams(String appParams) {
        this.appParams = appParams;
    }
}
