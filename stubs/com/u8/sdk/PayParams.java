/*
 * Stand-in for the U8 host's pay parameters, with the fields the adapter reads.
 */
package com.u8.sdk;

public class PayParams {

    private String orderID;
    private int price;
    private String productName;
    private String productDesc;
    private String extension;

    public String getOrderID() { return orderID; }
    public void setOrderID(String orderID) { this.orderID = orderID; }
    public int getPrice() { return price; }
    public void setPrice(int price) { this.price = price; }
    public String getProductName() { return productName; }
    public void setProductName(String productName) { this.productName = productName; }
    public String getProductDesc() { return productDesc; }
    public void setProductDesc(String productDesc) { this.productDesc = productDesc; }
    public String getExtension() { return extension; }
    public void setExtension(String extension) { this.extension = extension; }
}
