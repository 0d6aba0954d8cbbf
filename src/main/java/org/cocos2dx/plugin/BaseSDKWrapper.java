/*
 * Supplies do-nothing defaults for activity lifecycle, input and quit hooks, so a platform wrapper
 * such as SDKWrapper overrides only the ones it needs. The only defaults that return values are
 * onKeyDown, which returns true, and HasQuitGame, which returns false.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class BaseSDKWrapper {

    public void onCreate(Activity mActivity, Bundle bundle) {

    }

    public void onStart() {

    }

    public void onRestart() {

    }

    public void onPause() {

    }

    public void onResume() {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onNewIntent(Intent intent) {

    }

    public void onStop() {

    }

    public void onDestroy() {

    }

    public void dispatchKeyEvent(KeyEvent event) {

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The default reports every key as handled.
        return true;
    }

    public void onBackPressed() {

    }

    public void QuitGame() {

    }

    public boolean HasQuitGame() {
        // False here; SDKWrapper overrides it to return true alongside its own QuitGame.
        return false;
    }

    public void onWindowFocusChanged(boolean hasFocus){

    }

    public void dispatchTouchEvent(MotionEvent event) {

    }
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
}
