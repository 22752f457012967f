package com.bzsuper.sdk;

/**
 * Stand-in for the host framework's pay parameters, filled by the game.
 */
public class PayParams {

    private final String orderID;
    private final String roleId;
    private final String roleName;
    private final String serverName;
    private final int roleLevel;
    private final String productName;
    private final int price;

    public PayParams(String orderID, String roleId, String roleName, String serverName, int roleLevel,
                     String productName, int price) {
        this.orderID = orderID;
        this.roleId = roleId;
        this.roleName = roleName;
        this.serverName = serverName;
        this.roleLevel = roleLevel;
        this.productName = productName;
        this.price = price;
    }

    public String getOrderID() {
        return orderID;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getServerName() {
        return serverName;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public String getProductName() {
        return productName;
    }

    public int getPrice() {
        return price;
    }
}
