/*
 * A plain Serializable holder for a game's configuration: payment type, which panels to show, and
 * support contact details.
 */
package com.bramebex.sdk.entity;

import java.io.Serializable;

public class ConfigBean  implements Serializable {
    public int configid;
    public int createtime;
    public int gameid;
    public String pay_type;
    public boolean is_service; //是否显示客服
    public boolean is_gift;  //是否显示礼包
    public boolean is_verified;//是否具有实名认证
    public String service_qq;//客服qq
    public String service_qq_group;//客服qq群
    public String service_phone;//客服电话
}
