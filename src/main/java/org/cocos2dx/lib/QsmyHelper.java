/*
 * Holds the activity, listener and handler in static fields, so init must run before any other
 * method. Game requests either post a message to the handler, call the listener, or, for local
 * notifications, go through AlarmManager and the notification service. Results such as edit text,
 * a hidden edit box or a finished video are wrapped in runnables given to the listener's
 * runOnGLThread. The helper also tracks whether a web view was requested and keeps the screen
 * height in pixels read at init.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.util.DisplayMetrics;

import java.io.UnsupportedEncodingException;

/**
 * The game's bridge to this code. The game calls the static methods below through JNI; each UI
 * request is posted to mHandler with the message code and obj type that QsmyHandler reads. Values
 * for the game go back through the native methods, on the GL thread.
 */
public class QsmyHelper {
    private static final String TAG = QsmyHelper.class.getSimpleName();

    public static QsmyHelperListener sCocos2dxHelperListener;
    public static QsmyHandler mHandler;
    public static boolean mIsWebViewShowing = false;
    public static int screenHeight;
    private static Activity sActivity;

    private static native void nativeHideEditText(boolean isMulti);
    private static native void nativeSetEditTextDialogResult(boolean isMulti, byte[] text);
    private static native void nativeOnVideoPlayFinished();

    public static void init(Activity activity, QsmyHelperListener listener) {
        sActivity = activity;
        sCocos2dxHelperListener = listener;
        // QsmyHandler adds its layouts to the content view, so the activity must have one by now.
        mHandler = new QsmyHandler(activity);

        // Screen height is read once here; later rotation or size changes do not update it.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;
    }

    public static void onResume() {
        mHandler.onResume();
    }

    public static void onPause() {
        mHandler.onPause();
    }

    /**
     * Messages run on the handler's thread in the order they were sent.
     */
    private static void sendMessage(int what, Object obj) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }

    // ---------- 游戏调用 ----------

    public static void showEditBoxMultiDialog(boolean isMulti, String content, int inputMode, int inputFlag, int returnType, int maxLength,
            int left, int top, int width, int height, int fontSize, int fontColorR, int fontColorG, int fontColorB, int screenHeight) {
        // The screenHeight parameter shadows the static field of the same name; the message
        // carries the game's value and the field keeps the value set by init.
        sendMessage(QsmyHandler.QSMYHANDLER_SHOW_EDITBOXMULTI_DIALOG, new QsmyHandler.EditBoxMessage(isMulti, content, inputMode, inputFlag,
                returnType, maxLength, left, top, width, height, fontSize, fontColorR, fontColorG, fontColorB, screenHeight));
    }

    public static void showUpadateDialog(String content, String url) {
        sendMessage(QsmyHandler.QSMYHANDLER_SHOW_UPADATE_DIALOG, new QsmyHandler.UpadateDialogMessage(content, url));
    }

    public static void playVideo(String path) {
        sendMessage(QsmyHandler.QSMYHANDLER_PLAY_VIDEO, path);
    }

    public static void finishVideoEnforce() {
        sendMessage(QsmyHandler.QSMYHANDLER_FINISH_VIDEO_ENFORCE, null);
    }

    public static void displayWebView(int left, int top, int width, int height, boolean openInExplorer) {
        // The flag is set on the calling thread before the message is queued, so it reflects the
        // last request, not whether the view is on screen yet.
        mIsWebViewShowing = true;
        sendMessage(QsmyHandler.QSMYHANDLER_DISPLAY_WEBVIEW, new QsmyHandler.WebViewMessage(left, top, width, height, openInExplorer));
    }

    public static void updateURL(String url) {
        sendMessage(QsmyHandler.QSMYHANDLER_WEBVIEW_UPADATE_URL, url);
    }

    public static void removeWebView() {
        mIsWebViewShowing = false;
        sendMessage(QsmyHandler.QSMYHANDLER_WEBVIEW_REMOVE, null);
    }

    public static void copyToPasteBoard(String text) {
        sendMessage(QsmyHandler.QSMYHANDLER_COPY_CLIPBOARD, text);
    }

    public static void quitGame() {
        // Both exit paths are left entirely to the listener.
        sCocos2dxHelperListener.quitGame();
    }

    public static void exitGame() {
        sCocos2dxHelperListener.exitGame();
    }

    /**
     * The alarm's broadcast reaches QsmyArarmReceiver, which posts the notification. The id keeps
     * alarms of different notifications apart.
     */
    public static void addLocalNotification(String message, int delaySeconds, int id) {
        Intent intent = new Intent(sActivity, QsmyArarmReceiver.class);
        intent.putExtra("message", message);
        intent.putExtra("className", sActivity.getClass().getName());
        intent.putExtra("id", id);
        // The id is the request code: scheduling again with the same id replaces that alarm and,
        // through FLAG_UPDATE_CURRENT, its extras, while a new id adds a separate alarm.
        PendingIntent pi = PendingIntent.getBroadcast(sActivity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) sActivity.getSystemService(Context.ALARM_SERVICE);
        // Seconds are multiplied as a long because 3,000,000 seconds is 3,000,000,000 ms, beyond
        // the int range; RTC_WAKEUP counts wall-clock time and wakes the device.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaySeconds * 1000L, pi);
    }

    // ---------- 本地调用 ----------

    public static void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Started from the activity, so no NEW_TASK flag is added; a URL that no app can open
        // makes startActivity throw.
        sActivity.startActivity(intent);
    }

    /**
     * Tapping the notification opens className, or the app's launch activity when it is null.
     */
    public static void sendLocalNotifiacation(Context context, String content, int id, String className) {
        Intent intent;
        if (className != null) {
            intent = new Intent();
            intent.setClassName(context, className);
        } else {
            // Falls back to the package's launch intent, which is null when the app declares no
            // launcher activity.
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        // The id is both the PendingIntent request code and the notification id, so a repeated id
        // replaces the shown notification and its tap target.
        PendingIntent pi = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The title is the app label and the icon the app icon; auto-cancel removes the
        // notification once it is tapped.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()))
                .setContentText(content)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, notification);
    }

    public static void hideEditText(final boolean isMulti) {
        sCocos2dxHelperListener.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeHideEditText(isMulti);
            }
        });
    }

    public static void setEditTextMultiDialogResult(final boolean isMulti, final String text) {
        try {
            // The text is encoded on the caller's thread, so only the byte array crosses to the GL
            // thread; if the charset is unsupported, the error is logged and nothing is sent.
            final byte[] bytesUTF8 = text.getBytes("UTF8");
            sCocos2dxHelperListener.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeSetEditTextDialogResult(isMulti, bytesUTF8);
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public static void OnVideoPlayFinished() {
        sCocos2dxHelperListener.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnVideoPlayFinished();
            }
        });
    }

    public interface QsmyHelperListener {
        public void adjustEditTextMultiGLSurfaceView(int bottomMarginPixels);

        public void revertGLSurfaceView();

        public void quitGame();

        public void exitGame();

        public void runOnGLThread(Runnable runnable);
    }
}
