/*
 * Describes one purchase the game wants paid: its own order id, the amount as a string, the goods
 * name and description, and a separately settable generated order id. It is Parcelable, with the
 * write and read order kept identical. getPayAmountFormat supplies the two-decimal amount that
 * DataInterface puts into the signed fee field.
 */
package com.bramebex.sdk.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 订单实体类
 */
public class OrderInfo implements Parcelable {
    private static final String TAG = OrderInfo.class.getSimpleName();
    String orderId = "";
    /**
     * Kept as a string in the form the caller gives it; it is parsed only in getPayAmountFormat.
     */
    String payAmount = "0.00";
    String goodsName = "";
    String goodsDesc = "";
    String generateOrderId = "";

    public OrderInfo() {
    }

    public OrderInfo(String orderId, String payAmount, String goodsName, String goodsDesc) {
        this.orderId = orderId;
        this.payAmount = payAmount;
        this.goodsName = goodsName;
        this.goodsDesc = goodsDesc;
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's
     * marshaled representation.
     *
     * @return a bitmask indicating the set of special object types marshaled
     * by the Parcelable.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPayAmount() {
        return payAmount;
    }

    /**
     * Returns the amount with exactly two decimals, or the stored string if it cannot be parsed.
     * For example, "12.5" gives "12.50" and "3" gives "3.00". "abc" throws NumberFormatException,
     * which is logged, and "abc" is returned unchanged. A null amount also fails the parse and
     * comes back as null.
     */
    public String getPayAmountFormat() {
        String amount = payAmount;
        try {
            double d = Double.valueOf(payAmount);
            // Locale.US symbols force a dot as the decimal separator; under a locale such as
            // German the result would be "12,50" instead.
            DecimalFormat format = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
            amount = format.format(d);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
        return amount;
    }

    public void setPayAmount(String payAmount) {
        this.payAmount = payAmount;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsDesc() {
        return goodsDesc;
    }

    public void setGoodsDesc(String goodsDesc) {
        this.goodsDesc = goodsDesc;
    }

    public String getGenerateOrderId() {
        return generateOrderId;
    }

    public void setGenerateOrderId(String generateOrderId) {
        this.generateOrderId = generateOrderId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must mirror the reads in createFromParcel one for one.
        dest.writeString(this.orderId);
        dest.writeString(this.payAmount);
        dest.writeString(this.goodsName);
        dest.writeString(this.goodsDesc);
        dest.writeString(this.generateOrderId);
    }

    public static final Creator<OrderInfo> CREATOR = new Creator<OrderInfo>() {
        public OrderInfo[] newArray(int size) {
            return new OrderInfo[size];
        }

        public OrderInfo createFromParcel(Parcel source) {
            // Each field read from the parcel replaces its constructor default, including the
            // "0.00" amount.
            OrderInfo info = new OrderInfo();
            info.orderId = source.readString();
            info.payAmount = source.readString();
            info.goodsName = source.readString();
            info.goodsDesc = source.readString();
            info.generateOrderId = source.readString();
            return info;
        }
    };

    @Override
    public String toString() {
        return "OrderInfo{" +
                "orderId='" + orderId + '\'' +
                ", payAmount='" + payAmount + '\'' +
                ", goodsName='" + goodsName + '\'' +
                ", goodsDesc='" + goodsDesc + '\'' +
                ", generateOrderId='" + generateOrderId + '\'' +
                '}';
    }
}
