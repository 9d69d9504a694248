/*
 * A public-field holder for one announcement: id, text and two integer flags.
 */
package com.bramebex.sdk.entity;

/**
 * 公告实体
 *
 */

public class Notice {
    public int id;
    public String announcement; //公告内容
    public int closeApp;
    public int alwaysShow; // 是否每次都显示
}
