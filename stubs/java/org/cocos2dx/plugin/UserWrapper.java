/*
 * Stand-in for cocos2d-x's plugin framework (UserWrapper): the game would receive each account
 * result; here it is logged as "<plugin class> <code> <message>".
 */
package org.cocos2dx.plugin;

import android.util.Log;

public class UserWrapper {

    public static void onActionResult(InterfaceUser obj, int ret, String msg) {
        Log.i("UserWrapper", (obj == null ? null : obj.getClass().getSimpleName()) + " " + ret + " " + msg);
    }
}
