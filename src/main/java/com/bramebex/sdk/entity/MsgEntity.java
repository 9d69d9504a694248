/*
 * A plain holder for one message, with public fields and getters; the read flag is a string that
 * starts as "0" and only setIs_read changes it.
 */
package com.bramebex.sdk.entity;

/**
 * 站内消息
 */
public class MsgEntity {
    public String id;
    public String title;
    public String content;
    public String is_read = "0"; // "1" 已读

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getIs_read() {
        return is_read;
    }

    public void setIs_read(String is_read) {
        this.is_read = is_read;
    }
}
