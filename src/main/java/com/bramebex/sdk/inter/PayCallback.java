package com.bramebex.sdk.inter;

/**
 * 游戏需要实现
 * 接收MW" s 的支付回调
 *
 */
public interface PayCallback {

    /**
     * 必须实现此方法
     * 请记录好orderid(若遇到网络等原因,请在游戏进行充值排查时有据可查)
     *
     * @param orderId orderid
     */
    void onPaySuccess(final String orderId);

    /**
     * 必须实现此方法
     *
     * @param msg msg
     */
    void onPayFailure(final String msg);

    /**
     * 此方法必须实现
     * 若遇到网络等原因,请在游戏进行充值排查时没有获取到orderid,请记录好产生此次交易的orderid
     *
     */
    void onPayCancel();
}
