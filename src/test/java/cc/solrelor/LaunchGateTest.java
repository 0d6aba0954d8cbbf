/*
 * Drives the launch gate Permission, and the dialogs and pages it opens, under Robolectric,
 * checking what each screen shows and where each button leads. A first start shows the agreement
 * in a DreamWebDialog. Agreeing stores the firstStart flag and starts the game; declining opens a
 * DreamAlertDialog reminder whose back button builds the agreement anew. Manifest meta-data can
 * replace the agreement URL and the activity started after agreeing, and links in the agreement
 * open a DreamWebActivity page. Each test relies on Robolectric's per-test reset of preferences
 * and dialogs, so it begins at a first start.
 */
package cc.solrelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cc.solrelor.qinsmoon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchGateTest {

    /**
     * Reads the text of a TextView in the dialog; an id naming another kind of view fails the
     * cast, and an id not found gives a NullPointerException.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity consumes the intent it returns, so a second call sees the one after
     * it; with nothing started this throws NullPointerException.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Writes into the app's manifest meta-data through Robolectric's mutable package info, so the
     * gate reads the value as if the manifest declared it.
     */
    private static void setMeta(String key, String value) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        // A manifest with no meta-data leaves the bundle null, so one is installed before the
        // first write.
        if (meta == null) {
            meta = new Bundle();
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        }
        meta.putString(key, value);
    }

    @Test
    public void firstStartShowsAgreementAndAgreeOpensGameThenLaterStartsGoStraightOn() {
        Permission gate = Robolectric.buildActivity(Permission.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DreamWebDialog && dialog.isShowing());
        assertEquals("重要提示", text(dialog, R.id.qsmy_web_title));
        assertEquals("http://login.game.example/notice/android/index.html",
                shadowOf((WebView) dialog.findViewById(R.id.web_qsmy)).getLastLoadedUrl());

        // btn_left is the agree button: it dismisses the dialog, stores firstStart as false,
        // starts the game and finishes the gate.
        dialog.findViewById(R.id.btn_left).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(gate.getSharedPreferences("firstStart", 0).getBoolean("firstStart", true));
        assertEquals(QSMY.class.getName(), started(gate));
        assertTrue(gate.isFinishing());

        // A second gate in the same test sees the stored flag, so it shows no dialog of its own
        // (the test's shown-dialog count stays at the agreement's one) and forwards straight to
        // QSMY.
        Permission again = Robolectric.buildActivity(Permission.class).setup().get();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(QSMY.class.getName(), started(again));
    }

    @Test
    public void declineShowsReminderWhoseBackShowsAgreementAgain() {
        Permission gate = Robolectric.buildActivity(Permission.class).setup().get();
        Dialog agreement = ShadowDialog.getLatestDialog();
        // btn_right declines, which swaps the agreement for the reminder dialog.
        agreement.findViewById(R.id.btn_right).performClick();

        Dialog remind = ShadowDialog.getLatestDialog();
        assertTrue(remind instanceof DreamAlertDialog && remind.isShowing());
        assertFalse(agreement.isShowing());
        assertTrue(text(remind, R.id.qsmy_alert_show_txt).contains("《用户协议》"));
        assertEquals("拒绝并退出游戏", text(remind, R.id.qsmy_alert_right));

        // The reminder's left button goes back: a new DreamWebDialog is built rather than the
        // first one reshown, and nothing is started or stored.
        remind.findViewById(R.id.qsmy_alert_left).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again instanceof DreamWebDialog && again.isShowing());
        assertNotSame(agreement, again);
        assertFalse(remind.isShowing());
        assertNull(shadowOf(gate).getNextStartedActivity());
        // contains(), not getBoolean(), checks that declining never wrote the flag at all, so the
        // next launch still counts as a first start.
        assertFalse(gate.getSharedPreferences("firstStart", 0).contains("firstStart"));
    }

    @Test
    public void metaDataNamesTheAgreementPageAndTheGameActivity() {
        // qsmy_PerWebUrl sets the agreement page and QsmyMainActivity the class started after
        // agreeing; the gate reads both when it is created, so they are set first.
        setMeta("qsmy_PerWebUrl", "http://agreement.example/page.html");
        setMeta("QsmyMainActivity", DreamWebActivity.class.getName());
        Permission gate = Robolectric.buildActivity(Permission.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("http://agreement.example/page.html",
                shadowOf((WebView) dialog.findViewById(R.id.web_qsmy)).getLastLoadedUrl());
        dialog.findViewById(R.id.btn_left).performClick();
        assertEquals(DreamWebActivity.class.getName(), started(gate));

        // Not an Activity, or no such class: the game activity QSMY.
        for (String name : new String[]{"java.lang.String", "cc.solrelor.NoSuchActivity"}) {
            // Each new gate finds the flag already stored by the agree click above, skips the
            // dialog and starts the chosen class at once.
            setMeta("QsmyMainActivity", name);
            assertEquals(QSMY.class.getName(), started(Robolectric.buildActivity(Permission.class).setup().get()));
        }
    }

    @Test
    public void agreementLinkOpensInAppPageWithTitleAndBack() {
        Permission gate = Robolectric.buildActivity(Permission.class).setup().get();
        WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.web_qsmy);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The client claims a non-http scheme (returns true) yet starts nothing, while an http
        // link starts an activity that carries the URL.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, "http://agreement.example/privacy.html"));
        Intent open = shadowOf(gate).getNextStartedActivity();

        // Replays that intent into DreamWebActivity, which loads the URL it was given into its
        // qsmy_wx WebView.
        ActivityController<DreamWebActivity> controller = Robolectric.buildActivity(DreamWebActivity.class, open).setup();
        DreamWebActivity page = controller.get();
        WebView wv = (WebView) page.findViewById(R.id.qsmy_wx);
        assertEquals("http://agreement.example/privacy.html", shadowOf(wv).getLastLoadedUrl());
        // Focus lost asks nothing of the page; focus gained has it check its order.
        controller.windowFocusChanged(false);
        assertEquals("http://agreement.example/privacy.html", shadowOf(wv).getLastLoadedUrl());
        controller.windowFocusChanged(true);
        assertEquals("javascript:onCheckOrder()", shadowOf(wv).getLastLoadedUrl());
        // A link inside the page opens in place.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://agreement.example/terms.html");
        assertEquals("http://agreement.example/terms.html", shadowOf(wv).getLastLoadedUrl());
        // The title reported by the WebChromeClient is copied into the header text view
        // qsmy_tv_wx.
        shadowOf(wv).getWebChromeClient().onReceivedTitle(wv, "隐私协议");
        assertEquals("隐私协议", ((TextView) page.findViewById(R.id.qsmy_tv_wx)).getText().toString());

        // qsmy_iv_wx is the back control: with history it calls goBack and keeps the page open,
        // without history it finishes the activity.
        shadowOf(wv).setCanGoBack(true);
        page.findViewById(R.id.qsmy_iv_wx).performClick();
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        assertFalse(page.isFinishing());
        shadowOf(wv).setCanGoBack(false);
        page.findViewById(R.id.qsmy_iv_wx).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void noticeDialogShowsMessageAndItsButton() {
        // A plain Activity is enough to host DreamNoticeDialog; no gate or game is needed.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] clicked = {false};
        DreamNoticeDialog notice = new DreamNoticeDialog(activity);
        notice.setMessage("服务器维护中");
        // The listener flips a one-element array because a lambda can only capture effectively
        // final locals.
        notice.setCenterButton("知道了", v -> clicked[0] = true);
        notice.show();
        assertEquals("服务器维护中", text(notice, R.id.qsmy_alert_show_txt));
        assertEquals("知道了", text(notice, R.id.qsmy_alert_center));
        notice.findViewById(R.id.qsmy_alert_center).performClick();
        assertTrue(clicked[0]);
    }
}
