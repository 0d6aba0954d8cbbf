/*
 * Stands in for the vivo union SDK (sign-in and billing service): the answer of the exit dialog.
 */
package com.vivo.unionsdk.open;

public interface VivoExitCallback {
    void onExitCancel();

    void onExitConfirm();
}
