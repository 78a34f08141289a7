/*
 * Payment input from the game: order id, price, product name, role and server ids, and an
 * extension string. It has plain getters and setters and no checks.
 */
package com.zensatra.sdk.open;

/**
 * 支付参数
 */
public class PayParams {
    private String orderId;
    /**
     * Price in hundredths (fen), passed unchanged; in the test, setPrice(600) appears as price=600
     * in the pay page URL.
     */
    private int price; //单位：分
    private String productName;
    private String roleId;
    private String serverId;
    private String ext;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }
}
