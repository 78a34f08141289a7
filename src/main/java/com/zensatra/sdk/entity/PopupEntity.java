/*
 * Activity-popup answer: a status code and a list of entries. Each entry says whether to show, how
 * many times, in which counting mode and for which date, plus the template id, size factors, page
 * url, redirect text and whether it can be cancelled. It has only getters, so a JSON mapper fills
 * it by the field names.
 */
package com.zensatra.sdk.entity;

import java.util.List;

/**
 * 活动弹窗数据
 */
public class PopupEntity {
    private int status;
    private List<DataBean> data;

    public int getStatus() {
        return status;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private boolean is_show;
        /**
         * A string, while times_ways next to it is an int; both are kept as sent.
         */
        private String times;
        private int times_ways;
        private String date;
        private String template_id;
        /**
         * The size factors are strings here, unlike the float factors ActiveDialog takes.
         */
        private String size_x;
        private String size_y;
        private String url;
        private String content;
        /**
         * In the test, this text (page=gift) ends up appended after the shown page's other query
         * parameters.
         */
        private String redirect;
        private boolean cancelable;

        public boolean isIs_show() {
            return is_show;
        }

        public String getTimes() {
            return times;
        }

        public int getTimes_ways() {
            return times_ways;
        }

        public String getDate() {
            return date;
        }

        public String getTemplate_id() {
            return template_id;
        }

        public String getSize_x() {
            return size_x;
        }

        public String getSize_y() {
            return size_y;
        }

        public String getUrl() {
            return url;
        }

        public String getContent() {
            return content;
        }

        public String getRedirect() {
            return redirect;
        }

        public boolean isCancelable() {
            return cancelable;
        }
    }
}
