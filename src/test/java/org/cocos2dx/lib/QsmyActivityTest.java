/*
 * Starts QSMY through the launch gate before each test and exercises what the game asks of the
 * Android side through QsmyHelper: edit boxes, an overlay WebView, the clipboard, quitting and
 * local notifications. It also checks the views, the shortcut and the pause cover that the
 * activity sets up itself. Helper calls are followed by idling the main looper, since their effect
 * shows only once queued work runs. Replies to the game are read back as log lines under the tag
 * "game", cleared after start-up so each test sees only its own.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cc.solrelor.GameLaunch;
import cc.solrelor.Permission;
import cc.solrelor.QSMY;
import cc.solrelor.qinsmoon.R;

import java.util.List;

import org.cocos2dx.plugin.PluginUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class QsmyActivityTest {

    /**
     * Rebuilt for each test by startGame; the controller drives pause and resume, and game is the
     * activity it holds.
     */
    private ActivityController<QSMY> controller;
    private QSMY game;

    @Before
    public void startGame() {
        controller = GameLaunch.start();
        game = controller.get();
        // Drops log lines written during start-up, so gameGot only sees what this test triggers.
        ShadowLog.clear();
    }

    /**
     * Runs every task queued on the main looper, where QsmyHelper's requests take effect.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True when a line under tag game matches entry exactly, space-separated arguments included.
     */
    private static boolean gameGot(String entry) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game")) {
            if (item.msg.equals(entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts broadcasts with the launcher's install-shortcut action among everything the app has
     * sent so far.
     */
    private int shortcutBroadcasts() {
        int count = 0;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void gameBuildsItsViewsAddsShortcutOnceAndCoversWhilePaused() {
        // The root holds, in order, the edit text, a LinearLayout wrapping the GL surface, and an
        // image used as a cover.
        FrameLayout root = (FrameLayout) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root.getChildAt(0) instanceof Cocos2dxEditText);
        assertSame(Cocos2dxActivity.mGLSurfaceView, ((LinearLayout) root.getChildAt(1)).getChildAt(0));
        ImageView cover = (ImageView) root.getChildAt(2);
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Start-up sends exactly one shortcut request, whose name and target are checked next.
        assertEquals(1, shortcutBroadcasts());
        Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("游戏", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(QSMY.class.getName(), launch.getComponent().getClassName());

        assertEquals(View.INVISIBLE, cover.getVisibility());
        assertTrue(PluginUtil.isRunning());
        // Pausing shows the cover and PluginUtil reports not running; resuming hides the cover
        // again.
        controller.pause();
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertFalse(PluginUtil.isRunning());
        controller.resume();
        assertEquals(View.INVISIBLE, cover.getVisibility());

        // A second start must not request another shortcut, so the count stays at one.
        GameLaunch.start();
        assertEquals(1, shortcutBroadcasts());
    }

    @Test
    public void singleLineEditBoxHandsTheTypedTextToTheGame() {
        // Arguments as the game sends them; false asks for a single-line box holding the old text,
        // and the checks below pin the input type, the Done action and the one length filter these
        // values yield.
        QsmyHelper.showEditBoxMultiDialog(false, "旧名字", 6, 1, 1, 5, 10, 20, 300, 60, 24, 0, 0, 0, 100);
        idle();
        Dialog box = ShadowDialog.getLatestDialog();
        EditText input = (EditText) box.findViewById(R.id.qsmyEditTextInputEditText);
        assertEquals("旧名字", input.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, input.getInputType());
        assertEquals(EditorInfo.IME_ACTION_DONE, input.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        assertEquals(1, input.getFilters().length);
        // Opening the box tells the game to hide its own edit text, passing the same multi-line
        // flag.
        assertTrue(gameGot("hideEditText false"));

        // The GL view is lifted by a bottom margin, here 120 px, which closing the box resets to
        // 0.
        game.adjustEditTextMultiGLSurfaceView(120);
        assertEquals(120, ((LinearLayout.LayoutParams) Cocos2dxActivity.mGLSurfaceView.getLayoutParams()).bottomMargin);
        input.setText("新名字");
        // Done sends the text back with the multi-line flag and dismisses the box.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(gameGot("setEditTextMultiDialogResult false 新名字"));
        assertFalse(box.isShowing());
        assertEquals(0, ((LinearLayout.LayoutParams) Cocos2dxActivity.mGLSurfaceView.getLayoutParams()).bottomMargin);
    }

    @Test
    public void multiLineEditBoxModesFlagsAndCancel() {
        // Multi-line password mode: the input type combines multi-line and password flags, the IME
        // action is none, and no length filter is set.
        QsmyHelper.showEditBoxMultiDialog(true, "", 0, 0, 9, 0, 0, 0, 300, 200, 24, 255, 0, 0, 400);
        idle();
        Dialog box = ShadowDialog.getLatestDialog();
        EditText input = (EditText) box.findViewById(R.id.qsmyEditTextInputEditText);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | 0x00020000
                | InputType.TYPE_TEXT_VARIATION_PASSWORD, input.getInputType());
        assertEquals(EditorInfo.IME_ACTION_NONE, input.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        assertEquals(0, input.getFilters().length);
        assertTrue(gameGot("hideEditText true"));

        input.setText("第一行\n第二行");
        // Cancelling still reports the typed text to the game, newline included.
        box.cancel();
        idle();
        assertTrue(gameGot("setEditTextMultiDialogResult true 第一行\n第二行"));
        assertFalse(box.isShowing());
    }

    @Test
    public void webViewShowsLoadsLinksInPlaceAndGoesAway() {
        // The left margin is used as given and the top margin is screen height minus the second
        // argument; width and height follow, and false keeps links inside the view.
        QsmyHelper.displayWebView(10, 400, 300, 200, false);
        idle();
        ViewGroup content = (ViewGroup) game.findViewById(android.R.id.content);
        // The web view's holder is the last child added to the content view.
        LinearLayout holder = (LinearLayout) content.getChildAt(content.getChildCount() - 1);
        WebView web = (WebView) holder.getChildAt(0);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) web.getLayoutParams();
        assertEquals(10, lp.leftMargin);
        assertEquals(QsmyHelper.screenHeight - 400, lp.topMargin);
        assertEquals(300, lp.width);
        assertEquals(200, lp.height);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
        // While the web view is up, the activity consumes Back; once it is removed, Back is not
        // consumed.
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        QsmyHelper.updateURL("http://page.example/a");
        idle();
        assertEquals("http://page.example/a", shadowOf(web).getLastLoadedUrl());
        // Every link is claimed: http loads in place, and other schemes are dropped without
        // starting an activity, so the last URL stays the http one.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://page.example/b"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086"));
        assertEquals("http://page.example/b", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(game).getNextStartedActivity() == null);
        // Progress reaching 100 dismisses the loading spinner.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        idle();
        assertFalse(spinner.isShowing());

        QsmyHelper.removeWebView();
        idle();
        assertEquals(0, holder.getChildCount());
        // Removal empties the holder and destroys the WebView.
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertFalse(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void webViewLinksOpenInTheBrowserWhenAsked() {
        // With true as the last argument, a link starts an ACTION_VIEW intent for its URL and the
        // view itself loads nothing.
        QsmyHelper.displayWebView(0, 300, 100, 100, true);
        idle();
        ViewGroup content = (ViewGroup) game.findViewById(android.R.id.content);
        WebView web = (WebView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://page.example/c");
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://page.example/c", view.getDataString());
        assertTrue(shadowOf(web).getLastLoadedUrl() == null);
        QsmyHelper.removeWebView();
        idle();
    }

    @Test
    public void copyPutsTheTextOnTheClipboard() {
        QsmyHelper.copyToPasteBoard("邀请码 A1B2");
        idle();
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("邀请码 A1B2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void quitShowsAnExitDialogWhoseCancelKeepsTheGame() {
        // SDKWrapper has a quit: the vivo exit dialog.
        QsmyHelper.quitGame();
        idle();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button dismisses the exit dialog and leaves the game running.
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(exit.isShowing());
        // A wrapper without a quit sends code 8: the game's own confirm dialog.
        QsmyHelper.mHandler.sendEmptyMessage(QsmyHandler.QSMYHANDLER_QUIT_GAME);
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(game.getString(R.string.exitGameDialogMessage), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(confirm.isShowing());
        // Neither cancel finishes the activity.
        assertFalse(game.isFinishing());
    }

    @Test
    public void localNotificationAlarmPostsANotificationThatOpensTheGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // Message, delay in seconds and notification id: the alarm must fire at least 60000 ms
        // from now.
        QsmyHelper.addLocalNotification("体力已满", 60, 7);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= now + 60000);
        // Sending the alarm's PendingIntent by hand delivers the broadcast, which posts
        // notification 7 with the given text, a fixed title and an intent opening QSMY.
        alarm.operation.send();
        idle();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(7);
        assertEquals("体力已满", shadowOf(notification).getContentText().toString());
        assertEquals("游戏", shadowOf(notification).getContentTitle().toString());
        assertEquals(QSMY.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Without a class name it opens the launch activity; without a message it posts nothing.
        app.sendBroadcast(new Intent(app, QsmyArarmReceiver.class).putExtra("message", "签到").putExtra("id", 8));
        // Id 9 carries no message, so only 7 and 8 exist afterwards; 8 names no class and opens
        // the Permission gate.
        app.sendBroadcast(new Intent(app, QsmyArarmReceiver.class).putExtra("id", 9));
        idle();
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(2, all.size());
        assertEquals(Permission.class.getName(),
                shadowOf(shadowOf(nm).getNotification(8).contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
