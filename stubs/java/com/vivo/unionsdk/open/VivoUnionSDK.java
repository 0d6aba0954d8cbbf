/*
 * Stands in for the vivo union SDK (sign-in and billing service). Nothing here reaches vivo:
 * sign-in is a plain dialog with one local stand-in account, payV2 answers unpaid unless a test's
 * own call allows the next payment, and reports are logged (android.util.Log, tag "VivoUnionSDK").
 */
package com.vivo.unionsdk.open;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class VivoUnionSDK {
    private static final String TAG = "VivoUnionSDK";

    // The stand-in account: its open id stays the same, each sign-in gets a fresh token.
    private static final String ACCOUNT_NAME = "vivo player";
    private static final String OPEN_ID = "standin-open-id";

    // Any code other than 0 (paid) and -1 (cancelled) is a failure.
    private static final int PAY_FAILED = -100;

    private static VivoAccountCallback accountCallback;
    private static MissOrderEventHandler missOrderEventHandler;

    private static boolean payNextOrder = false;
    private static int lastTransNo = 0;

    // Paid orders not yet reported complete, by paying account (the order's ExtUid).
    private static final Map<String, List<OrderResultInfo>> missedOrders = new HashMap<>();

    public static void onPrivacyAgreed(Context context) {
    }

    public static void registerAccountCallback(Activity activity, VivoAccountCallback callback) {
        accountCallback = callback;
    }

    public static void registerMissOrderEventHandler(Context context, MissOrderEventHandler handler) {
        missOrderEventHandler = handler;
    }

    public static void login(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage("vivo account")
                .setCancelable(false)
                .setPositiveButton("Sign in", (dialog, which) -> accountCallback.onVivoAccountLogin(
                        ACCOUNT_NAME, OPEN_ID, UUID.randomUUID().toString()))
                .setNegativeButton("Cancel", (dialog, which) -> accountCallback.onVivoAccountLoginCancel())
                .show();
    }

    /**
     * Only tests call this: the next payV2 is answered paid. Without it every payment is unpaid.
     */
    public static void payNextOrderForTest() {
        payNextOrder = true;
    }

    /**
     * Answers on the main looper, after payV2 has returned. A paid order stays missed for its
     * account until reportOrderComplete names its transaction number.
     */
    public static void payV2(Activity activity, VivoPayInfo info, final VivoPayCallback callback) {
        final boolean paid = payNextOrder;
        payNextOrder = false;
        final OrderResultInfo order;
        if (paid) {
            order = new OrderResultInfo(info.cpOrderNo, "VT" + (++lastTransNo), info.orderAmount);
            missed(info.extUid).add(order);
        } else {
            order = new OrderResultInfo(info.cpOrderNo, null, info.orderAmount);
        }
        new Handler(Looper.getMainLooper()).post(
                () -> callback.onVivoPayResult(paid ? 0 : PAY_FAILED, order));
    }

    public static void queryMissOrderResult(String openId) {
        if (missOrderEventHandler != null) {
            missOrderEventHandler.process(new ArrayList<>(missed(openId)));
        }
    }

    public static void reportOrderComplete(List<String> transNos) {
        Log.i(TAG, "reportOrderComplete " + transNos);
        for (List<OrderResultInfo> orders : missedOrders.values()) {
            orders.removeIf(order -> transNos.contains(order.getTransNo()));
        }
    }

    public static void reportRoleInfo(VivoRoleInfo role) {
        Log.i(TAG, "reportRoleInfo " + role.roleId + " " + role.roleLevel + " " + role.roleName
                + " " + role.serviceAreaId + " " + role.serviceAreaName);
    }

    public static void jumpTo(VivoConstants.JumpType type) {
        Log.i(TAG, "jumpTo " + type);
    }

    public static void exit(Activity activity, final VivoExitCallback callback) {
        new AlertDialog.Builder(activity)
                .setMessage("Exit the game?")
                .setCancelable(false)
                .setPositiveButton("Exit", (dialog, which) -> callback.onExitConfirm())
                .setNegativeButton("Cancel", (dialog, which) -> callback.onExitCancel())
                .show();
    }

    private static List<OrderResultInfo> missed(String openId) {
        return missedOrders.computeIfAbsent(openId, key -> new ArrayList<>());
    }
}
