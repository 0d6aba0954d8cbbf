/*
 * Bridges the vivo union SDK to the plugin layer's user and IAP wrappers through static state.
 * onCreate must store the activity before initSDK, which runs once and registers privacy
 * agreement, a missing-order handler and account callbacks. Login, logout and payment outcomes are
 * reported through UserWrapper.onActionResult and IAPWrapper.onPayResult with numeric codes. While
 * PluginUtil is not running, each report is deferred to a one-shot listener that posts it 1 ms
 * after the next resume. Paid and recovered orders are both sent as "cpOrder|transNo|price" with
 * code 6. shipmentCallBack then reports completion to vivo.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.vivo.unionsdk.open.MissOrderEventHandler;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.VivoAccountCallback;
import com.vivo.unionsdk.open.VivoConstants;
import com.vivo.unionsdk.open.VivoExitCallback;
import com.vivo.unionsdk.open.VivoPayCallback;
import com.vivo.unionsdk.open.VivoPayInfo;
import com.vivo.unionsdk.open.VivoRoleInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.cocos2dx.bugly.BuglyWrapper;
import org.json.JSONObject;

public class SDKWrapper extends BaseSDKWrapper {
    public static final String KEY_NAME="name";
    public static final String KEY_AUTHTOKEN="authtoken";
    public static final String KEY_OPENID="openid";
    public static final String KEY_SWITCH_ACCOUNT="switchAccount";
    public static final String KEY_LOGIN_RESULT="LoginResult";

    private static final String LOG_TAG = "ViVoWrapper";
    /**
     * The user adapter passed to every UserWrapper.onActionResult call; it stays null until
     * setUser is called.
     */
    public static InterfaceUser mAdapter = null;
    /**
     * Set only in onCreate. initSDK, login, payment and exit all pass it to the vivo SDK, so
     * onCreate has to run first.
     */
    private static Activity mActivity = null;

    private static boolean bDebug = false;

    /**
     * isCalled blocks repeat calls to initSDK, and isInited records that initialization finished.
     * An exception inside initSDK resets both, so the call can be retried.
     */
    private static boolean isCalled = false;
    private static boolean isInited = false;
    /**
     * Allows only one payment at a time. It is cleared by payFail, paySuc, payCancle or an
     * exception in addPayment.
     */
    private static boolean isPaying = false;
    /**
     * Blocks repeated login requests until the login success or fail path, or an exception, clears
     * it.
     */
    private static boolean isLogining = false;
    private static boolean mLogined = false;

    /**
     * Filled from the cpInfo keys VIVO_APPID and NOTIFY_URL in initSDK and used to build each
     * VivoPayInfo.
     */
    private static String VIVO_APPID = "";
    private static String VIVO_NOTIFY_URL = "";



    private static OrderResultInfo mOrderResultInfo;

    /**
     * Role fields are filled by setGameInfo, roleLevel is also updated by userLevelUp, and
     * treportRoleInf sends them all to vivo.
     */
    private static String serverId;
    private static String serverName;
    private static String roleId;
    private static String roleName;
    private static String roleLevel;
    private static String roleVipLevel;
    private static String roleBlance;

    /**
     * Set to true at most once, by showAssitView after a login.
     */
    private static boolean isShowFloatCalled = false;

    /**
     * Set by the account login callback; userId, userName and token are exposed through the
     * getters.
     */
    private static String userId;
    private static String vivoId;
    private static String userName;
    private static String token;

    /**
     * Each recovered order becomes a shipment request in the form "cpOrderNumber|transNo|price".
     * For example, order A1 with trans T9 at price 600 becomes "A1|T9|600". A null or empty list
     * returns without doing anything. The price is passed through exactly as the SDK gives it,
     * with no suffix.
     */
    public static void checkOrder(List<OrderResultInfo> orderResultList) {
        if (orderResultList == null || orderResultList.isEmpty()) {
            return;
        }

        for (int i = 0; i < orderResultList.size(); i++) {
            String cpOrderNumber = orderResultList.get(i).getCpOrderNumber();
            String orderNumber = orderResultList.get(i).getTransNo();
            String productPrice = orderResultList.get(i).getProductPrice();
            requestShipment(cpOrderNumber + "|" + orderNumber + "|" + productPrice);
        }
    }
    /**
     * Registered with the vivo SDK in initSDK; the raw List it receives is passed straight to
     * checkOrder.
     */
    private static MissOrderEventHandler mMissOrderEventHandler = new MissOrderEventHandler() {
        @Override
        public void process(List orderResultList) {
            checkOrder(orderResultList);
        }
    };

    protected static void LogE(String msg, Exception e) {
        Log.e(LOG_TAG, msg, e);
        e.printStackTrace();
    }

    protected static void LogD(String msg) {
        if (bDebug) {
            Log.d(LOG_TAG, msg);
        }
    }

    public static void setDebugMode(boolean debug) {
        bDebug = debug;
    }

    public static void setUser(InterfaceUser obj) {
        mAdapter = obj;
    }

    /**
     * Expects cpInfo to hold VIVO_APPID and NOTIFY_URL; a missing key yields null. If cpInfo
     * itself is null, the NullPointerException lands in the catch below and resets the flags.
     */
    public static void initSDK(Hashtable<String, String> cpInfo) {

        // Once a call has set isCalled, later calls return immediately unless the earlier attempt
        // failed and reset it.
        if (isCalled) {
            return;
        }
        try {
            isCalled = true;

            VIVO_APPID = cpInfo.get("VIVO_APPID");
            VIVO_NOTIFY_URL = cpInfo.get("NOTIFY_URL");

            VivoUnionSDK.onPrivacyAgreed(mActivity);
            VivoUnionSDK.registerMissOrderEventHandler(mActivity, mMissOrderEventHandler);
            VivoUnionSDK.registerAccountCallback(mActivity, new VivoAccountCallback() {
                @Override
                public void onVivoAccountLogin(String name, String openId, String authToken) {
                    // openId is stored as both userId and vivoId. vivoId is later the ExtUid of every
                    // payment and the key for queryMissOrderResult.
                    userName = name;
                    userId = openId;
                    vivoId = openId;
                    token = authToken;
                    LogD("onVivoAccountLogin");
                    loginSuccess();
                }

                @Override
                public void onVivoAccountLogout(int code) {
                    // The logout code is ignored; every logout is reported the same way.
                    logoutSuccess();
                }

                @Override
                public void onVivoAccountLoginCancel() {
                    LogD("onVivoAccountLoginCancel");
                    loginFail();
                }
            });

            // isInited becomes true only after all three vivo calls return. An exception from
            // BuglyWrapper.SDKInit still reaches the catch and resets both flags.
            isInited = true;

            BuglyWrapper.SDKInit(mActivity);

        } catch (Exception e) {
            isCalled = false;
            isInited = false;
        }

    }

    public static boolean SDKInited() {
        return isInited;
    }

    /**
     * Any orientation other than landscape or portrait is treated as portrait, so the method
     * returns true only for ORIENTATION_LANDSCAPE.
     */
    public static boolean isLandscape(Context ctx) {
        int orien = ctx.getResources().getConfiguration().orientation;

        if(orien != Configuration.ORIENTATION_LANDSCAPE && orien != Configuration.ORIENTATION_PORTRAIT){
            orien = Configuration.ORIENTATION_PORTRAIT;
        }
        return orien == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Returns the auth token from the last vivo login, or null before any login.
     */
    public static String getSessionId() {
        return token;
    }

    public static String getUserId() {
        return userId;
    }

    public static String getUserName() {
        return userName;
    }

    /**
     * A second call while a login is pending is ignored. If VivoUnionSDK.login throws, both flags
     * are reset and no result is reported.
     */
    public static void userLogin() {
        if (isLogining) {
            return;
        }

        try {
            isLogining = true;
            VivoUnionSDK.login(mActivity);
        } catch (Exception e) {
            mLogined = false;
            isLogining = false;
        }
    }

    /**
     * Does not call the vivo SDK: it only clears mLogined and reports code 2, either immediately
     * or on the next resume.
     */
    public static void userLogout() {
        try {
            logoutSuccess();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static boolean isLogined() {
        return mLogined;
    }


    /**
     * isPaying is cleared at once even when the report is deferred, so a new addPayment can start
     * before the paused result is delivered.
     */
    private static void payFail() {
        isPaying = false;
        if (PluginUtil.isRunning()) {
            IAPWrapper.onPayResult(IAPViVo.mAdapter, 1, "Pay fail");
        } else {
            // watchContext ignores duplicates, so two failures while paused produce only one
            // deferred report.
            PluginUtil.watchContext(payFailLister);
        }
    }

    private static void paySuc() {
        isPaying = false;
        if (PluginUtil.isRunning()) {
            IAPWrapper.onPayResult(IAPViVo.mAdapter, 0, "Pay success");
        } else {
            PluginUtil.watchContext(paySuccessLister);
        }
    }

    private static void payCancle() {
        isPaying = false;
        if (PluginUtil.isRunning()) {
            IAPWrapper.onPayResult(IAPViVo.mAdapter, 2, "PAYRESULT_CANCEL");
        } else {
            PluginUtil.watchContext(payCancleLister);
        }
    }

    /**
     * When PluginUtil is not running, isLogining and mLogined are left unchanged until
     * loginSuccessLister runs. Until then isLogined stays false and userLogin keeps returning
     * early.
     */
    private static void loginSuccess() {
        if (PluginUtil.isRunning()) {
            showAssitView();
            isLogining = false;
            mLogined = true;
            UserWrapper.onActionResult(mAdapter, 0, "PluginUtil not Running");
        } else {
            PluginUtil.watchContext(loginSuccessLister);
        }
    }

    /**
     * Sets isShowFloatCalled only the first time, and only if mLogined is already true when the
     * runnable runs.
     */
    private static void showAssitView() {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!isShowFloatCalled && mLogined) {
                    isShowFloatCalled = true;
                }
            }
        });
    }

    /**
     * mLogined is cleared immediately even when the report is deferred. isLogining is cleared only
     * on the deferred path, by logoutSuccessLister.
     */
    private static void logoutSuccess() {
        mLogined = false;

        if (PluginUtil.isRunning()) {
            UserWrapper.onActionResult(mAdapter, 2, "PluginUtil isRunning");
        } else {
            PluginUtil.watchContext(logoutSuccessLister);
        }
    }

    /**
     * isLogining is cleared before reporting, so userLogin can be called again even while the code
     * 1 report is still pending.
     */
    private static void loginFail() {
        isLogining = false;

        if (PluginUtil.isRunning()) {
            UserWrapper.onActionResult(mAdapter, 1, "PluginUtil isRunning");
        } else {
            PluginUtil.watchContext(loginFailLister);
        }
    }

    /**
     * Each deferred listener unregisters itself first so it fires only once. It then posts its
     * report with a 1 ms delay through a Handler bound to the calling thread's Looper, so delivery
     * happens after onResume returns.
     */
    static PluginUtil.PluginListener paySuccessLister = new PluginUtil.PluginListener() {
        @Override
        public void onPause() {

        }

        @Override
        public void onResume() {
            PluginUtil.unWatchContext(paySuccessLister);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    IAPWrapper.onPayResult(IAPViVo.mAdapter, 0, "Pay success");
                }
            }, 1);
        }
    };

    static PluginUtil.PluginListener payCancleLister = new PluginUtil.PluginListener() {
        @Override
        public void onPause() {

        }

        @Override
        public void onResume() {
            PluginUtil.unWatchContext(payCancleLister);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    IAPWrapper.onPayResult(IAPViVo.mAdapter, 2, "Pay fail");
                }
            }, 1);
        }
    };

    static PluginUtil.PluginListener payFailLister = new PluginUtil.PluginListener() {
        @Override
        public void onPause() {

        }

        @Override
        public void onResume() {
            PluginUtil.unWatchContext(payFailLister);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    IAPWrapper.onPayResult(IAPViVo.mAdapter, 1, "Pay fail");
                }
            }, 1);
        }
    };

    /**
     * Delivers a logout (code 2) followed by a login (code 0) in one runnable, leaving mLogined
     * true and isLogining false.
     */
    static PluginUtil.PluginListener logoutAndLoginSuccessLister = new PluginUtil.PluginListener() {
        @Override
        public void onPause() {

        }

        @Override
        public void onResume() {
            PluginUtil.unWatchContext(logoutAndLoginSuccessLister);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLogined = false;
                    UserWrapper.onActionResult(mAdapter, 2, "PluginUtil not Running");

                    isLogining = false;
                    mLogined = true;
                    UserWrapper.onActionResult(mAdapter, 0, "PluginUtil not Running");
                }
            }, 1);
        }
    };

    /**
     * Applies the login state that loginSuccess held back while the app was paused, then reports
     * code 0.
     */
    static PluginUtil.PluginListener loginSuccessLister = new PluginUtil.PluginListener() {
        @Override
        public void onPause() {

        }

        @Override
        public void onResume() {
            PluginUtil.unWatchContext(loginSuccessLister);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAssitView();
                    isLogining = false;
                    mLogined = true;
                    UserWrapper.onActionResult(mAdapter, 0, "PluginUtil not Running");
                }
            }, 1);
        }
    };

    /**
     * Unlike the immediate path in logoutSuccess, this one also clears isLogining.
     */
    static PluginUtil.PluginListener logoutSuccessLister = new PluginUtil.PluginListener() {
        @Override
        public void onPause() {

        }

        @Override
        public void onResume() {
            PluginUtil.unWatchContext(logoutSuccessLister);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isLogining = false;
                    mLogined = false;
                    UserWrapper.onActionResult(mAdapter, 2, "PluginUtil not Running");
                }
            }, 1);
        }
    };

    /**
     * isLogining was already cleared by loginFail, so only the code 1 report remains.
     */
    static PluginUtil.PluginListener loginFailLister = new PluginUtil.PluginListener() {
        @Override
        public void onPause() {

        }

        @Override
        public void onResume() {
            PluginUtil.unWatchContext(loginFailLister);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    UserWrapper.onActionResult(mAdapter, 1, "PluginUtil isRunning");
                }
            }, 1);
        }
    };

    /**
     * Reads the name, price, billNO and token keys from info. Appending "00" to the price string
     * turns "6" into "600", and that same suffixed string goes into the shipment request.
     */
    public static void addPayment(Hashtable<String, String> info) {
        if (isPaying) {
            return;
        }

        try {
            isPaying = true;
            final String name = info.get("name");
            final String productPrice = info.get("price");
            final String billNO = info.get("billNO");
            final String vivoSignature = info.get("token");

            // Code 4 is reported before the order is built or sent to vivo.
            IAPWrapper.onPayResult(IAPViVo.mAdapter, 4, "pay start");

            VivoPayInfo order = new VivoPayInfo.Builder()
                    .setAppId(VIVO_APPID)
                    .setCpOrderNo(billNO)
                    .setNotifyUrl(VIVO_NOTIFY_URL)
                    .setOrderAmount(productPrice + "00")
                    .setProductDesc(name)
                    .setProductName(name)
                    .setVivoSignature(vivoSignature)
                    .setExtUid(vivoId)
                    .build();

            // Callback code 0 means success, -1 means cancel, and any other value is treated as
            // failure.
            VivoUnionSDK.payV2(mActivity, order, new VivoPayCallback() {
                @Override
                public void onVivoPayResult(int code, OrderResultInfo orderResultInfo) {
                    LogD("onVivoPayResult: " + orderResultInfo.getTransNo());
                    LogD("onVivoPayResult code:  code = " + code);
                    if(code == 0) {
                        // Success is reported first, then a shipment request is sent. For billNO
                        // "B1", transNo "T2" and price "6", the request string is "B1|T2|600".
                        paySuc();

                        String orderNumber = orderResultInfo.getTransNo();
                        requestShipment(billNO + "|" + orderNumber + "|" + productPrice+ "00");

                    }else if  (code == -1){
                        payCancle();
                    }else {
                        payFail();
                    }
                }
            });

        } catch (Exception e) {
            // Any exception while building or sending the order frees isPaying and reports code 1.
            isPaying = false;
            LogE("Unknown Error", e);
            IAPWrapper.onPayResult(IAPViVo.mAdapter, 1, "Unknown Error");
        }
    }

    /**
     * All seven keys are required. getString throws JSONException on the first missing key, which
     * is swallowed below, so fields read before that key stay updated and nothing after it runs.
     */
    public static void setGameInfo(JSONObject info) {
        try {
            roleId = info.getString("userId");
            roleName = info.getString("userName");
            roleLevel = info.getString("userLevel");
            roleVipLevel = info.getString("userVipLevel");
            roleBlance = info.getString("userPoints");
            serverName = info.getString("serverName");
            serverId = info.getString("serverId");

            BuglyWrapper.setGameServerId(serverId);
            BuglyWrapper.setGameUserId(roleId);
            BuglyWrapper.setGameServerName(serverName);
            BuglyWrapper.setGameUserName(roleName);
            BuglyWrapper.ReportErrorMessage("RoleEnterGame serverId",serverId);
            BuglyWrapper.ReportErrorMessage("RoleEnterGame roleId",roleId);

            // An empty role name stops here, after the Bugly updates but before the vivo role
            // report and the missing-order query.
            if (roleName == null || TextUtils.isEmpty(roleName)) {
                return;
            }
            //vivo上报角色数据
            treportRoleInf();
            // Missing orders for this vivo account are delivered to mMissOrderEventHandler, which
            // turns each one into a shipment request.
            VivoUnionSDK.queryMissOrderResult(vivoId);
        } catch (Exception e) {

        }
    }

    public static void requestShipment(String orderinfo){
        // Code 6 carries the order string as the message.
        IAPWrapper.onPayResult(IAPViVo.mAdapter, 6, orderinfo);
    }

    /**
     * The result map needs the keys suc and token. If suc is missing, the NullPointerException is
     * caught and reported as code 1.
     */
    public static void shipmentCallBack(Hashtable<String, String> results){
        try {
            String suc = results.get("suc");
            LogD("shipmentCallBack  suc:"+ suc);
            if(suc.equals("1")){
                // This local token shadows the static login token; it is sent to vivo as the
                // single transaction number to mark complete.
                String token = results.get("token");
                LogD("shipmentCallBack  suc:" + suc);
                List<String> transNos = new ArrayList<String>();
                transNos.add(token);
                VivoUnionSDK.reportOrderComplete(transNos);
            }
            else
            {
                IAPWrapper.onPayResult(IAPViVo.mAdapter, 1, "PAYRESULT_FAIL");
            }
        }
        catch (Exception e)
        {
            IAPWrapper.onPayResult(IAPViVo.mAdapter, 1, "PAYRESULT_FAIL");
        }
    }


    public static void userLevelUp(int newLevel) {
        // Stored as a string, so 12 becomes "12". The other role fields come from setGameInfo and
        // are null if it has not run yet.
        roleLevel = "" + newLevel;
        treportRoleInf();
    }

    public static void treportRoleInf() {
        // VivoRoleInfo takes its arguments in the order roleId, roleLevel, roleName, serverId,
        // serverName.
        VivoRoleInfo roleinfo = new VivoRoleInfo(roleId, roleLevel, roleName, serverId, serverName);
        VivoUnionSDK.reportRoleInfo(roleinfo);
    }

    public static void enterAcountCenter(){

    }

    public static void showGameFourm(){
        VivoUnionSDK.jumpTo(VivoConstants.JumpType.FORUM);
    }

    @Override
    public void onCreate(Activity activity, Bundle bundle) {
        // Only records the activity in the static field; everything that passes mActivity to vivo
        // depends on this having run.
        mActivity = activity;
    }

    @Override
    public boolean HasQuitGame() {
        // Returning true indicates that QuitGame below takes care of exiting.
        return true;
    }

    @Override
    public void QuitGame() {
        // Shows vivo's exit dialog on the main thread. Confirming finishes the activity and then
        // ends the process with System.exit(0), while cancelling does nothing.
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                VivoUnionSDK.exit(mActivity, new VivoExitCallback() {
                    @Override
                    public void onExitCancel() {
                    }

                    @Override
                    public void onExitConfirm() {
                        mActivity.finish();
                        System.exit(0);
                    }
                });
            }
        });
    }

    public static String getSDKVersion() {
        return "0.0.0";
    }
}
