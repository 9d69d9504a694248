/*
 * Endpoint path constants. Every entry except the agreement page is a relative path that
 * DataInterface.getURL appends to its base URL.
 */
package com.bramebex.sdk.net;

public class API {

	/**
	 * This is a full address, so prefixing it with the base URL would produce a broken address.
	 */
	public static final String AGRREMENT = "http://www.agreement-host.example/app_argeement.html"; //平台协议
	public static final String REGISTER = "user/phonereg.html";//手机号注册
	public static final String FAST_LOGIN="user/quickregistration.html";//快速注册
 	public static final String LOGIN = "user/login.html";//登录 手机号登录

	public static final String LOGIN_FAST = "user/rapidlogin.html";//快速登录
 	public static final String BIND_PHONE = "user/authphone.html";//绑定手机
    public static final String UNBIND_PHONE = "user/removephone.html";//解绑手机
	public static final String GET_CODE = "user/code.html";//获取验证码
	public static final String PAY_SDK = "fcoin/pay.html";//e币支付
	public static final String ORDER_CREATE = "fcoin/getorder.html";//创建e币订单
	/**
	 * A second order-creation path, separate from ORDER_CREATE; which one a flow uses is decided
	 * by its caller.
	 */
	public static final String ORDER_CREATE_2 = "fcoin/fcoinpay.html";//创建e币订单
    public static final String PAY_TYPE = "setting/configpay.html";
    public static final String PAY_ALIPAY = "alipay/createorder.html";//支付订单
	public static final String WECHAT_CREATE_ORDER = "Wxpay/createorder.html";//微信支付订单
	public static final String WECHAT_ORDER_CHECK = "wxpay/getorder.html";//微信支付订单支付成功查询
	public static final String GET_MONEY = "user/payvc.html";
 	/**
 	 * This path has no .html suffix, and neither do the message and order-info paths below.
 	 */
 	public static final String PAY_UNIPAY = "unionpay5/sign";//银联
    public static final String RESET_PASSWORD = "user/resetpassword.html";//重设密码
    /**
     * Same path as RESET_PASSWORD, so both constants reach one endpoint.
     */
    public static final String CHANGE_PASSWORD = "user/resetpassword.html";//修改密码

    public static final String CHECK_AUTH = "bind/exist.html";//查询实名信息
	public static final String AUTH = "bind/validateidcard.html";//实名认证
    public static final String ANNOUNCEMENT = "user/announcement.html";//公告数据
	public static final String SET_ROLE = "user/role.html";//发送角色信息

	public static final String CONFIG = "setting/config.html";//游戏配置参数
	public static final String MESSAGE_READ = "api/message/readmessage";//阅读邮箱信息 标志位
	public static final String MESSAGE_DELETE = "api/message/delmessage";//删除邮箱里面的信息

	public static final String ORDER_INFO = "order/info";//订单详情
}
