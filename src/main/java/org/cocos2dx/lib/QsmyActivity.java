/*
 * Main game activity built on Cocos2dxActivity. It lays out an edit text, the GL surface inside a
 * LinearLayout, and a full-screen ImageView on top. It initialises QsmyHelper and PluginWrapper
 * and passes lifecycle, input, result and permission callbacks to an SDKWrapper created in
 * onCreate. On pause it shows the image view and fills it with a screenshot read on the GL thread,
 * then hides it again on resume, so the paused screen keeps the last frame. As QsmyHelper's
 * listener it resizes the GL view around the edit text and handles quit and exit. On first run it
 * also asks the launcher for a home-screen shortcut.
 */
package org.cocos2dx.lib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2dx.plugin.PluginUtil;
import org.cocos2dx.plugin.PluginWrapper;
import org.cocos2dx.plugin.SDKWrapper;

public class QsmyActivity extends Cocos2dxActivity implements QsmyHelper.QsmyHelperListener {

    private static final String TAG = QsmyActivity.class.getSimpleName();

    /**
     * Static and created in init; onPause and onResume toggle it, so init must have run before
     * either.
     */
    private static ImageView mBgView = null;

    /**
     * Bottom margin that adjustGLView applies; it is set by the listener callbacks below.
     */
    protected static int mGLSurfaceViewBottomMargin = 0;
    /**
     * Loaded from SharedPreferences in addShortCut; defaults to true when no value is stored.
     */
    protected static boolean IsNewUser = true;
    private SDKWrapper mSDKWrapper = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        that.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Registers this activity as the listener that receives the edit-text resize and quit
        // callbacks.
        QsmyHelper.init(that, this);
        PluginWrapper.init(that);

        PluginWrapper.setGLSurfaceView(Cocos2dxActivity.mGLSurfaceView);

        // add shortcut
        addShortCut();

        // 初始化SDK
        mSDKWrapper = new SDKWrapper();
        // Created after super.onCreate; the forwarding methods below dereference mSDKWrapper, so
        // it must exist before onStart and later callbacks.
        mSDKWrapper.onCreate(this, savedInstanceState);
    }

    @Override
    public void init() {
        // Children are added in order edit text, GL container, background image; the image is
        // added last so it draws on top and hides the GL view while visible.
        ViewGroup.LayoutParams frameLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        FrameLayout frameLayout = new FrameLayout(that);
        frameLayout.setLayoutParams(frameLayoutParams);

        // Cocos2dxEditText layout
        ViewGroup.LayoutParams pEditTextParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        Cocos2dxEditText edittext = new Cocos2dxEditText(that);
        edittext.setLayoutParams(pEditTextParams);
        frameLayout.addView(edittext);

        // Cocos2dxGLSurfaceView
        Cocos2dxActivity.mGLSurfaceView = this.onCreateView();

        // ...add to FrameLayout
        LinearLayout linearLayout = new LinearLayout(that);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.addView(Cocos2dxActivity.mGLSurfaceView);
        frameLayout.addView(linearLayout);

        if (isAndroidEmulator())
            Cocos2dxActivity.mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        mCocos2dxRenderer = new Cocos2dxRenderer();
        Cocos2dxActivity.mGLSurfaceView.setCocos2dxRenderer(mCocos2dxRenderer);
        Cocos2dxActivity.mGLSurfaceView.setCocos2dxEditText(edittext);

        ViewGroup.LayoutParams bgViewParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mBgView = new ImageView(that);
        frameLayout.addView(mBgView, bgViewParams);

        setContentView(frameLayout);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the web view is showing, key events go to the GL view and are consumed. Otherwise
        // this returns false without calling super, so the base onKeyDown handling does not run.
        if (QsmyHelper.mIsWebViewShowing) {
            Cocos2dxActivity.mGLSurfaceView.onKeyDown(keyCode, event);
            return true;
        }

        return false;
    }

    /**
     * Reads the current framebuffer, so it must run on the GL thread, as onPause does through
     * runOnGLThread; it returns null when the renderer has no GL10.
     */
    protected Bitmap screenshot() {
        DisplayMetrics metrics = new DisplayMetrics();
        that.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final int screenWidth = metrics.widthPixels;
        final int screenHeight = metrics.heightPixels;

        GL10 gl = this.mCocos2dxRenderer.getGL10();
        if (gl == null) {
            return null;
        }

        // Two arrays of width*height ints are allocated; for example, 1080x1920 gives 2,073,600
        // ints each.
        int size = screenWidth * screenHeight;
        int buf[] = new int[size];
        int bitmapBuffer[] = new int[size];
        IntBuffer ib = IntBuffer.wrap(buf);
        ib.position(0);

        gl.glReadPixels(0, 0, screenWidth, screenHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

        // to convert GLES format into Android bitmap format,
        // swapping red and blue and flipping the rows vertically
        for (int i = 0, k = 0; i < screenHeight; ++i, ++k) {
            for (int j = 0; j < screenWidth; ++j) {
                int pix = buf[i * screenWidth + j];
                // The next three lines swap bits 0-7 with bits 16-23 and keep the rest, e.g.
                // 0x11223344 becomes 0x11443322.
                int pr = (pix >> 16) & 0xff;
                int pb = (pix << 16) & 0x00ff0000;
                int pix1 = (pix & 0xff00ff00) | pr | pb;
                // GL rows start at the bottom, so row i goes to row height-1-i (k always equals
                // i); with height 1920, row 0 lands on row 1919.
                bitmapBuffer[(screenHeight - k - 1) * screenWidth + j] = pix1;
            }
        }

        Bitmap bmp = Bitmap.createBitmap(bitmapBuffer, screenWidth, screenHeight, Bitmap.Config.RGB_565);

        return bmp;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mSDKWrapper.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mSDKWrapper.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSDKWrapper.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mSDKWrapper.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mSDKWrapper.onActivityResult(requestCode, resultCode, data);
    }

    // 权限控制的回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mSDKWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        mSDKWrapper.dispatchTouchEvent(motionEvent);
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        mSDKWrapper.dispatchKeyEvent(keyEvent);
        return super.dispatchKeyEvent(keyEvent);
    }

    // 在windows焦点交互窗口上被调用
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mSDKWrapper.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSDKWrapper.onResume();
        QsmyHelper.onResume();
        PluginUtil.onResume();
        // The live GL view is visible again once resumed, so the paused snapshot is hidden.
        mBgView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mSDKWrapper.onStop();
        PluginUtil.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mSDKWrapper.onNewIntent(intent);
        PluginUtil.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSDKWrapper.onPause();
        QsmyHelper.onPause();
        PluginUtil.onPause();

        // The snapshot is taken on the GL thread, then posted to the UI thread because the
        // ImageView may only be changed there. A null bitmap leaves the previous image in place.
        mBgView.setVisibility(View.VISIBLE);
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = screenshot();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (bmp != null) {
                            mBgView.setImageBitmap(bmp);
                        }
                    }
                });
            }
        });
    }

    public void adjustGLView() {
        // New LinearLayout params are built each time because the GL view sits in a LinearLayout;
        // only the bottom margin varies.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.bottomMargin = mGLSurfaceViewBottomMargin;
        mGLSurfaceView.setLayoutParams(params);
    }

    @Override
    public void adjustEditTextMultiGLSurfaceView(int bottomMarginPixels) {
        // 由于EditText位置发生改变，调整Cocos2dxGLSurfaceView显示范围以显示
        // 尽量多的游戏内容
        mGLSurfaceViewBottomMargin = bottomMarginPixels;
        // Negative values are stored but not applied; e.g. -1 leaves the current layout until
        // revertGLSurfaceView resets the margin to 0.
        if (bottomMarginPixels > -1) {
            adjustGLView();
        }
    }

    @Override
    public void revertGLSurfaceView() {
        mGLSurfaceViewBottomMargin = 0;
        adjustGLView();
    }

    private static final boolean isAndroidEmulator() {
        // Emulator check uses Build.PRODUCT only: it is exactly "sdk" or contains "_sdk" or
        // "sdk_"; a null product counts as a device.
        String model = Build.MODEL;
        String product = Build.PRODUCT;
        boolean isEmulator = false;
        if (product != null) {
            isEmulator = product.equals("sdk") || product.contains("_sdk")
                    || product.contains("sdk_");
        }
        return isEmulator;
    }

    @Override
    public void quitGame() {
        // If the SDK offers its own quit flow it takes over; otherwise a quit message is posted to
        // QsmyHelper's handler.
        if (mSDKWrapper.HasQuitGame()) {
            mSDKWrapper.QuitGame();
        }else{
            Message message = new Message();
            message.what = QsmyHandler.QSMYHANDLER_QUIT_GAME;
            QsmyHelper.mHandler.sendMessage(message);
        }
    }

    @Override
    public void exitGame() {
        // Always posts the exit message, whatever the SDK provides.
        Message message = new Message();
        message.what = QsmyHandler.QSMYHANDLER_EXIT_GAME;
        QsmyHelper.mHandler.sendMessage(message);
    }

    public void onQuit(){
        // 释放插件资源
        PluginUtil.onDestroy();
    }

    protected void addShortCut() {
        //主activity时候添加桌面图标
        if(this != this.that){
            return;
        }
        final SharedPreferences sp = that.getSharedPreferences("qinsmoonShortcut", MODE_PRIVATE);
        QsmyActivity.IsNewUser = sp.getBoolean("NewUser", true);
        if (!QsmyActivity.IsNewUser) {
            return;
        }
        // The flag is committed before the broadcast, so the shortcut is requested at most once
        // per stored preferences, even if the launcher ignores it.
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("NewUser", false);
        ed.commit();
        Intent shortcut = new Intent(
                "com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                getString(cc.solrelor.qinsmoon.R.string.app_name));
        // Asks the launcher not to create a second shortcut with the same name.
        shortcut.putExtra("duplicate", false);
        Intent shortcutintent = new Intent(Intent.ACTION_MAIN);
        shortcutintent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The shortcut launches the activity class of that.
        shortcutintent.setClassName(that, that.getClass().getName());
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutintent);
        Parcelable iconResource = Intent.ShortcutIconResource
                .fromContext(that, cc.solrelor.qinsmoon.R.drawable.icon);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                iconResource);
        that.sendBroadcast(shortcut);
    }
}
