/*
 * Plain holder of one order's fields, handed to IChannel.pay. WebDialog reads orderId to poll the
 * order after the pay page closes.
 */
package com.sollarix.psdk.bean;

public class Payment {

    /**
     * Sent as orderNo when WebDialog polls the order, and passed back to the game in onPay on
     * success.
     */
    private String orderId;
    private String productId;
    private String productName;
    /** in fen */
    private int productPrice;
    private String channelInfo;
    private String ext;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public int getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(int productPrice) {
        this.productPrice = productPrice;
    }

    public String getChannelInfo() {
        return channelInfo;
    }

    public void setChannelInfo(String channelInfo) {
        this.channelInfo = channelInfo;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }
}
