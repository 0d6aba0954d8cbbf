/*
 * Stand-in for cocos2d-x's plugin framework (IAPWrapper): the game would receive each payment
 * result; here it is logged as "<plugin class> <code> <message>".
 */
package org.cocos2dx.plugin;

import android.util.Log;

public class IAPWrapper {

    public static void onPayResult(InterfaceIAP obj, int ret, String msg) {
        Log.i("IAPWrapper", (obj == null ? null : obj.getClass().getSimpleName()) + " " + ret + " " + msg);
    }
}
