/*
 * Implements the InterfaceUser plugin by passing login, logout, session and version queries to
 * SDKWrapper, with most SDK calls posted through PluginWrapper.runOnMainThread. The constructor
 * stores the context and this instance in static fields and registers itself with SDKWrapper, so
 * these statics refer to the last instance constructed. configDeveloperInfo should run before
 * login. Otherwise login reports code 1 to UserWrapper and retries initialization with the saved
 * mCpInfo instead of logging in. Extra methods show a logout confirmation dialog and open a forum
 * page, either through the SDK or as a VIEW intent.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import cc.solrelor.DreamAlertDialog;

import java.util.Hashtable;

public class UserViVo implements InterfaceUser {
    protected static String TAG = "User";
    /**
     * Logs at error level whatever isDebug is, then also prints the stack trace; e is
     * dereferenced, so it must not be null.
     */
    protected static void LogE(String msg, Exception e) {
        Log.e(TAG, msg, e);
        e.printStackTrace();
    }

    /**
     * Only logs after setDebugMode(true), since isDebug starts false.
     */
    protected static void LogD(String msg) {
        if (isDebug) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Static fields are shared by all instances, and each constructor call overwrites them.
     */
    public static Context mContext = null;
    private static InterfaceUser mAdapter = null;
    private static boolean isDebug = false;
    private static Hashtable<String, String> mCpInfo = null;

    public UserViVo(Context context) {

        mContext = context;
        mAdapter = this;
        SDKWrapper.setUser(this);
    }

    @Override
    public void configDeveloperInfo(Hashtable<String, String> cpInfo) {
        // Kept so login can retry initialization with the same info; if login runs first, the
        // retry passes null.
        mCpInfo = cpInfo;
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SDKWrapper.initSDK(mCpInfo);
            }
        });
    }

    @Override
    public String getPluginVersion() {
        return "0.0.0";
    }

    @Override
    public void login() {
        if (!SDKWrapper.SDKInited()) {
            // Reports failure code 1 at once and queues no login, so the caller must call login
            // again after initialization.
            UserWrapper.onActionResult(mAdapter, 1, "SDK init failed");
            PluginWrapper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    SDKWrapper.initSDK(mCpInfo);
                }
            });
            return;
        }
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SDKWrapper.userLogin();
            }
        });
    }

    @Override
    public void logout() {
        // When not logged in, logout returns with only a debug log and sends no callback.
        if (!isLogined()) {
            LogD("User not logined!");
            return;
        }
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SDKWrapper.userLogout();
            }
        });
    }

    @Override
    public boolean isLogined() {
        return SDKWrapper.isLogined();
    }

    @Override
    public String getSessionID() {
        LogD("getSessionID() invoked!");
        return SDKWrapper.getSessionId();
    }

    /**
     * Returns empty strings rather than null for these user fields.
     */
    @Override
    public String getUserIDCard() {
        return "";
    }

    @Override
    public String getPhoneNum() {
        return "";
    }

    @Override
    public String getUserName() {
        return "";
    }

    @Override
    public void setDebugMode(boolean debug) {
        // Stored locally for LogD and also forwarded to the SDK.
        isDebug = debug;
        SDKWrapper.setDebugMode(isDebug);
    }

    @Override
    public String getSDKVersion() {
        return SDKWrapper.getSDKVersion();
    }



    public void showCenter() {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Uses the static mContext, so a constructor must have run first.
                final DreamAlertDialog dialog = new DreamAlertDialog(mContext);
                dialog.setCancelable(false);
                dialog.setMessage("是否退出当前账号？");
                dialog.setCanceledOnTouchOutside(false);
                dialog.setRightButton("返回游戏", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setLeftButton("退出登录", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Dismisses first, then calls logout, which itself does nothing unless the
                        // user is logged in.
                        logout();
                    }
                });
                dialog.show();
            }
        });
    }



    public void showFourm(final String uri) {
        // Null or empty uri falls back to the SDK forum; TextUtils.isEmpty alone would also catch
        // null.
        if (uri == null || TextUtils.isEmpty(uri)) {
            PluginWrapper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    SDKWrapper.showGameFourm();
                }
            });
        } else {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(uri);
            intent.setData(content_url);
            // Unlike the SDK branch, this starts the activity on the calling thread.
            mContext.startActivity(intent);
        }
    }

    public String currentUserName() {
        // Returns the SDK user id as the name.
        return SDKWrapper.getUserId();
    }
}
