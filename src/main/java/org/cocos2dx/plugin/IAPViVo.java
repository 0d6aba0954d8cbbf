package org.cocos2dx.plugin;

import android.content.Context;

import java.util.Hashtable;

public class IAPViVo implements InterfaceIAP {
    // SDKWrapper reports every payment result against the most recently constructed instance.
    static InterfaceIAP mAdapter = null;
    private static Hashtable<String, String> mCpInfo = null;

    public IAPViVo(Context context) {
        mAdapter = this;
    }

    @Override
    public void configDeveloperInfo(Hashtable<String, String> cpInfo) {
        // Kept so that payForProduct can retry init with the same developer info.
        mCpInfo = cpInfo;
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SDKWrapper.initSDK(mCpInfo);
            }
        });
    }

    @Override
    public void payForProduct(final Hashtable<String, String> info) {
        if (!SDKWrapper.SDKInited()) {
            // Like UserViVo.login: reports result code 1 and starts init, without paying.
            IAPWrapper.onPayResult(mAdapter, 1, "SDK init failed");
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
                SDKWrapper.addPayment(info);
            }
        });
    }

    @Override
    public void setDebugMode(boolean debug) {
        SDKWrapper.setDebugMode(debug);
    }

    @Override
    public String getSDKVersion() {
        return SDKWrapper.getSDKVersion();
    }

    @Override
    public String getPluginVersion() {
        return "0.0.0";
    }
}
