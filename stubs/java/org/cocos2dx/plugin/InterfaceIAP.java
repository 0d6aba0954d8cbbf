/*
 * Stands in for cocos2d-x's plugin framework interface of payment plugins: what IAPViVo overrides.
 */
package org.cocos2dx.plugin;

import java.util.Hashtable;

public interface InterfaceIAP {
    void configDeveloperInfo(Hashtable<String, String> cpInfo);

    void payForProduct(Hashtable<String, String> info);

    void setDebugMode(boolean debug);

    String getSDKVersion();

    String getPluginVersion();
}
