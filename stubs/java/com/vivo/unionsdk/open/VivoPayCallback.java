/*
 * Stands in for the vivo union SDK (sign-in and billing service): the answer to payV2.
 */
package com.vivo.unionsdk.open;

public interface VivoPayCallback {
    void onVivoPayResult(int code, OrderResultInfo orderResultInfo);
}
