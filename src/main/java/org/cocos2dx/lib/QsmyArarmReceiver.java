/*
 * Turns alarm broadcasts into local notifications through QsmyHelper, passing the message, id and
 * class name from the extras; broadcasts without a message are ignored.
 */
package org.cocos2dx.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class QsmyArarmReceiver extends BroadcastReceiver {
    public static final String TAG = "QsmyArarmReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		String content = intent.getStringExtra("message");
		String className = intent.getStringExtra("className");
		// The id defaults to 0 when the extra is missing.
		int notifyId = intent.getIntExtra("id", 0);
		if(content != null)
			QsmyHelper.sendLocalNotifiacation(context, content, notifyId, className);
	}
}
