/*
 * JSON key names and the success status value used when reading fields out of a server reply;
 * there is no logic.
 */
package com.bramebex.sdk.entity;

/**
 * 解析网络请求返回结果的静态(公用)参数
 */
public class Response {
    public static final String STATUS = "status";
    public static final int STATUS_SUCCESS = 1;
    public static final String DATA_1 = "data";
    public static final String CODE = "returnCode";
    public static final String MESSAGE = "message";
    public static final String DATA = "msg";

}
