/*
 * Stands in for the vivo union SDK (sign-in and billing service): the account callback that
 * SDKWrapper registers.
 */
package com.vivo.unionsdk.open;

public interface VivoAccountCallback {
    void onVivoAccountLogin(String name, String openId, String authToken);

    void onVivoAccountLogout(int code);

    void onVivoAccountLoginCancel();
}
