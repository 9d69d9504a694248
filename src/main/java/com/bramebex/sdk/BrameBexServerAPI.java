/*
 * Holds the integer result codes used across the SDK. They cover general API and account outcomes,
 * payment-signing results, third-party payment return codes, order statuses and currency-reissue
 * results. Each group sits in its own numeric range and no two constants share a value, so a bare
 * int matches exactly one name. Callers compare returned codes with these constants; nothing here
 * runs any logic.
 */
package com.bramebex.sdk;

public class BrameBexServerAPI {
	/**
	 * The general outcomes fill 0 through 36 with no gaps, and success codes such as SUC (0) and
	 * LICENSE_SUC (2) are mixed in with errors, so test for specific values rather than a range.
	 */
	public final static int NET_ERROR=	1;			//网络错误
	public final static int SUC=	0;					//api调用成功
	public final static int LICENSE_SUC=	2;		//联调测试成功
	public final static int DEFUSER_SERVICE=	3;	//默认用户登陆服务器
	public final static int EXISTED_USERNAME=	4;	//注册时已经存在用户名
	public final static int INVALIDATE_USERNAME=5;	//用户名无效
	public final static int INVALIDATE_PASSWORD=6;	//密码无效
	public final static int REGISTER_SUC=		7;	//注册成功
	public final static int INVALIDATE_VERSION=		8;	//非法版本号验证码
	public final static int OLD_VERSION=		9;	//使用旧版本号
	public final static int CHECK_SUC=		10;	//版本验证通过
	public final static int REFUSE_SIGN=		11;	//拒绝签名
	public final static int INVALIDATE_PHONENUMBER=12;	//无效手机号码
	
	public final static int INIT_PWD_SUC =13;
	public static final int GET_USERINFO_SUC = 14;//获取用户信息成功
	public static final int UNKOWN_ERROR = 15;//未知错误
	public static final int INVALIDATE_OLD_PWD = 16;//旧密码验证失败
	public static final int SEND_AUTHCODE_SUC = 17;//发送验证码成功
	public static final int BIND_PHONE_SUC = 18;//绑定电话成功
	public static final int PAY_LOG_SUC = 19;//获取支付日志成功
	public static final int PHONE_REGISTER_SUC=20;//手机快速注册成功
	public static final int SMS_FAIL = 21;//短信发送失败
	public static final int ALIPAY_SIGN_SUC = 22;//签名请求成功
	public static final int LOGIN_SUC = 23;//登录成功
	public static final int NOT_EXISTED_USERNAME = 24;//尚未注册
	public static final int ERROR_PWD = 25;//密码错误
	public static final int UNREGISTER_UID = 26;//未注册的uid
	public static final int UNREGISTER_PHONE = 27;//未注册的手机号
	public static final int RESET_PWD_SUC = 28;//重置密码成功
	public static final int UNBIND_PHONE = 29;//未绑定手机号
	public static final int REFUSE_SERVER = 30;//拒绝服务
	public static final int SEND_AUTHCODE_TOO_OFTEN = 31;//获取验证码太频繁
	public static final int INVALIDATE_AUTHCODE = 32;//无效的验证码
	public static final int PLEASE_SELECT_UID = 33;//请输入登录用户名
	public static final int CREATE_ORDER_SUC = 34;//生成订单成功
	public static final int BIND_PHONE_TANTO = 35;//上次绑定的手机与现在绑定的不是同一个
	public static final int REG_USED_EMAIL = 36; //邮箱已被使用

	/**
	 * These three break the 0–36 run with 40, 50 and 51, and their declaration order does not
	 * follow numeric order.
	 */
	public static final int CREATE_ORDER_FAILURE = 51;//生成订单失败
	public static final int MO9PAY_SIGN_SUC = 50;//mo9支付签名成功
	public static final int UNIONPAY_SIGN_SUC = 40;//银联签名成功
	public final static int UNIONPAY=	9999;			//unionpay web
	public final static int MAX_FAIL=	65000;			//计算最大失败次数


    /**
     * Alipay synchronous results use four-digit values from 4000 to 9000; only 9000 marks success,
     * and 8000 means the outcome is still pending.
     */
    public final static int ALIPAY_SYNC_FAILURE	 = 4000;	//操作失败
    public final static int ALIPAY_SYNC_USER_CANCEL = 6001;//支付取消
    public final static int ALIPAY_SYNC_NET_ERROR = 6002;//网络错误
    public final static int ALIPAY_SYNC_PROCESSING = 8000;//正在处理
    public final static int ALIPAY_SYNC_SUC = 9000;//操作成功

	/**
	 * Heepay codes are not contiguous: 100 is success, 101–110 and 122 are specific failures, and
	 * 98, 99, 198 and 199 cover processing, generic failure, maintenance and unknown errors.
	 */
	public final static int HEEPAY_RET_SUCCESS = 100;// 成功
	public final static int HEEPAY_RET_INVALIDATE_PARAMS = 101;// 参数错误
	public final static int HEEPAY_RET_VENDOR_ERROR = 102;// 商户号不存在
	public final static int HEEPAY_RET_INVALIDATE_IP = 103;// IP错误
	public final static int HEEPAY_RET_INVALIDATE_SIGN = 104;// 签名错误
	public final static int HEEPAY_RET_REPETITIVE_ORDER = 105;// 商户订单号重复
	public final static int HEEPAY_RET_TRIPLE_DES = 106;// 3DES加密错误
	public final static int HEEPAY_RET_INVALIDATE_CARD = 107;// 无效卡号
	public final static int HEEPAY_RET_NOTEXISTED_ORDER = 108;// 订单不存在
	public final static int HEEPAY_RET_INVALIDATE_PWD = 109;// 激活密码错
	public final static int HEEPAY_RET_CARD_BALANCE = 110;// 面额不正确
	public final static int HEEPAY_RET_CARD_ERROR = 122;// 卡不存在或信息不符
	public final static int HEEPAY_RET_FAILURE = 99;// 失败
	public final static int HEEPAY_RET_PROCESSING = 98;// 处理中
	public final static int HEEPAY_RET_MAINTAINING = 198;// 系统维护中
	public final static int HEEPAY_RET_UNKNOW_ERR = 199;// 未知错误


	/**
	 * Failure, waiting for payment and paid are consecutive values, 999 to 1001, in that order.
	 */
	public final static int ORDER_STATUS_FAILURE = 999;// 订单生成失败
	public final static int ORDER_STATUS_PROCESSING = 1000;//订单已生成等待支付
	public final static int ORDER_STATUS_SUCCESS = 1001;//订单支付成功

	public final static int ANFAN_RET_PAY_SUCCESS = 300; //补发游戏内货币成功
	public final static int ANFAN_RET_PAY_BALANCE =301; //补发游戏内货币失败
}
