/*
 * Stand-in for cocos2d-x's plugin framework interface for account plugins: what UserViVo overrides.
 */
package org.cocos2dx.plugin;

import java.util.Hashtable;

public interface InterfaceUser {
    public void configDeveloperInfo(Hashtable<String, String> cpInfo);
    public void login();
    public void logout();
    public boolean isLogined();
    public String getSessionID();
    public String getUserIDCard();
    public String getPhoneNum();
    public String getUserName();
    public void setDebugMode(boolean debug);
    public String getSDKVersion();
    public String getPluginVersion();
}
