/*
 * Request shape for the activity popup, with an extension bean holding an SDK version string.
 */
package com.zensatra.sdk.entity;

/**
 * 活动弹窗请求
 */
public class ActiveEntity {

    //拓展字段
    public static class ExtBean {
        private String sdk_ver;

        public void setSdk_ver(String sdk_ver) {
            this.sdk_ver = sdk_ver;
        }
    }
}
