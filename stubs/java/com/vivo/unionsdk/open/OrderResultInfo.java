/*
 * Stands in for the vivo union SDK (sign-in and billing service): one order as the service
 * reports it.
 */
package com.vivo.unionsdk.open;

public class OrderResultInfo {
    private final String cpOrderNumber;
    private final String transNo;
    private final String productPrice;

    OrderResultInfo(String cpOrderNumber, String transNo, String productPrice) {
        this.cpOrderNumber = cpOrderNumber;
        this.transNo = transNo;
        this.productPrice = productPrice;
    }

    public String getCpOrderNumber() {
        return cpOrderNumber;
    }

    /** The service's transaction number; null while the order is unpaid. */
    public String getTransNo() {
        return transNo;
    }

    public String getProductPrice() {
        return productPrice;
    }
}
