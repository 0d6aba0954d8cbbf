/*
 * Robolectric tests of the vivo account and payment plugins (UserViVo and IAPViVo), of role
 * reports to vivo and Bugly, and of BuglyWrapper. Each test starts the game with GameLaunch,
 * drives a plugin, runs the main looper with idle, and reads what the wrappers, the vivo SDK and
 * Bugly logged through said, one log tag at a time. Payment tests start from iapReady, which
 * clears the log so that only their own lines count. BuglyWrapper keeps static state, so its test
 * loads a fresh copy of the class and calls it by reflection.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import cc.solrelor.GameLaunch;
import cc.solrelor.QSMY;
import cc.solrelor.qinsmoon.R;

import com.tencent.bugly.crashreport.CrashReport;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.bugly.BuglyWrapper;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The vivo account and payment plugins, role reports and Bugly crash reports. */
@RunWith(RobolectricTestRunner.class)
public class VivoPluginsTest {
    /**
     * The controller is kept so that a test can pause and resume the activity around a payment.
     */
    private ActivityController<QSMY> controller;
    private QSMY game;

    @Before
    public void startGame() {
        controller = GameLaunch.start();
        game = controller.get();
        // Bugly's debug switch (what initCrashReport(ctx, appId, true) turns on): BuglyLog then also
        // writes to logcat, where the tests see what reached Bugly.
        com.tencent.bugly.proguard.p.c = true;
    }

    @Test
    public void accountSignInCentreAndForum() {
        UserViVo user = new UserViVo(game);
        user.configDeveloperInfo(map("VIVO_APPID", "app1", "NOTIFY_URL", "notify"));
        idle();
        assertTrue(SDKWrapper.SDKInited());

        user.login();
        idle();
        // Sign-in asks through an alert. The negative button cancels it, and the second login is
        // accepted with the positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        user.login();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(user.isLogined());
        assertNotNull(user.getSessionID());

        user.showCenter();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.qsmy_alert_right).performClick(); // back
        assertTrue(user.isLogined());
        user.showCenter();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.qsmy_alert_left).performClick(); // log out
        idle();
        assertFalse(user.isLogined());
        // The three lines follow the three events in order: the cancelled sign-in, the accepted
        // one and the log-out. Going back from the centre adds no line.
        assertEquals(Arrays.asList("UserViVo 1 PluginUtil isRunning", "UserViVo 0 PluginUtil not Running",
                "UserViVo 2 PluginUtil isRunning"), said("UserWrapper"));

        user.showFourm("");
        idle();
        user.showFourm("https://bbs.example.com/t/1");
        // An empty address jumps to the vivo forum. A real address makes no SDK call and is opened
        // as an activity instead.
        assertEquals(Arrays.asList("jumpTo FORUM"), said("VivoUnionSDK"));
        assertEquals("https://bbs.example.com/t/1", shadowOf(game).getNextStartedActivity().getDataString());
    }

    @Test
    public void paymentUnpaidThenPaidAndShipped() {
        IAPViVo iap = iapReady();
        iap.payForProduct(product("B1"));
        idle();
        // Only the next order is paid, so B1 fails and B2 succeeds.
        VivoUnionSDK.payNextOrderForTest();
        iap.payForProduct(product("B2"));
        idle();
        List<String> said = said("IAPWrapper");
        assertEquals(Arrays.asList("IAPViVo 4 pay start", "IAPViVo 1 Pay fail", "IAPViVo 4 pay start",
                "IAPViVo 0 Pay success"), said.subList(0, 4));
        // The shipment line carries billNO|transNo|amount, where a price of "6" is reported as
        // 600.
        assertTrue(said.get(4), said.get(4).matches("IAPViVo 6 B2\\|\\w+\\|600"));
        assertEquals(5, said.size());

        // The game ships the goods and confirms: vivo is told the order is complete.
        String transNo = said.get(4).split("\\|")[1];
        SDKWrapper.shipmentCallBack(map("suc", "1", "token", transNo));
        assertEquals(Arrays.asList("reportOrderComplete [" + transNo + "]"), said("VivoUnionSDK"));
        // Confirming the shipment adds no line under IAPWrapper.
        assertEquals(5, said("IAPWrapper").size());
    }

    @Test
    public void onePaymentAtATimeAndResultsWaitForResume() {
        IAPViVo iap = iapReady();
        controller.pause();
        iap.payForProduct(product("B3"));
        // B4 arrives while B3 is still open and is dropped, and B3's result is held back until the
        // activity resumes.
        iap.payForProduct(product("B4")); // while B3 runs: ignored
        idle();
        assertEquals(Arrays.asList("IAPViVo 4 pay start"), said("IAPWrapper"));
        controller.resume();
        idle();
        assertEquals(Arrays.asList("IAPViVo 4 pay start", "IAPViVo 1 Pay fail"), said("IAPWrapper"));
    }

    @Test
    public void missedOrderComesBackUntilShipmentIsConfirmed() throws Exception {
        IAPViVo iap = iapReady();
        VivoUnionSDK.payNextOrderForTest();
        iap.payForProduct(product("B5"));
        idle();
        List<String> said = said("IAPWrapper");
        String shipment = said.get(said.size() - 1);
        String transNo = shipment.split("\\|")[1];
        // The log is cleared so that said below shows only what the missed-order query reports.
        ShadowLog.clear();

        SDKWrapper.setGameInfo(role("Percival")); // e.g. the next start: the order comes back
        assertEquals(Arrays.asList(shipment), said("IAPWrapper"));
        SDKWrapper.shipmentCallBack(map("suc", "0", "token", transNo));
        SDKWrapper.shipmentCallBack(map("token", transNo));
        // Both a "0" and a missing "suc" answer with one failure line each, and the order stays
        // open.
        assertEquals(Arrays.asList(shipment, "IAPViVo 1 PAYRESULT_FAIL", "IAPViVo 1 PAYRESULT_FAIL"),
                said("IAPWrapper"));

        SDKWrapper.shipmentCallBack(map("suc", "1", "token", transNo));
        SDKWrapper.setGameInfo(role("Percival"));
        // After "suc" is "1", a further setGameInfo brings the order back no more.
        assertEquals(3, said("IAPWrapper").size());
    }

    @Test
    public void roleReportsGoToVivoAndBugly() throws Exception {
        iapReady();
        JSONObject role = role("Lancelot");
        SDKWrapper.setGameInfo(role);
        // The report joins the role's userId, level, name, serverId and serverName in that order.
        assertEquals(Arrays.asList("reportRoleInfo r9 7 Lancelot 101 S1"), said("VivoUnionSDK"));
        assertEquals("Lancelot", CrashReport.getUserData(game, "gameUserName"));
        assertEquals(Arrays.asList("101"), said("RoleEnterGame serverId"));

        AnalyticsVivo analytics = new AnalyticsVivo(game);
        analytics.userLevelUp("12");
        assertEquals("reportRoleInfo r9 12 Lancelot 101 S1", said("VivoUnionSDK").get(1));
        // The level is parsed as a number, so "12a" throws and sends nothing.
        assertThrows(NumberFormatException.class, () -> analytics.userLevelUp("12a"));

        role.put("userName", "Gawain");
        role.remove("serverId");
        SDKWrapper.setGameInfo(role);
        // Without serverId the role is not reported: the count stays at the first report plus the
        // level-up, and Bugly keeps the old name.
        assertEquals(2, said("VivoUnionSDK").size());
        assertEquals("Lancelot", CrashReport.getUserData(game, "gameUserName"));
    }

    @Test
    public void errorMessagesReachBuglyOnceTheSdkIsUp() {
        iapReady(); // SDK init starts Bugly
        BuglyWrapper.ReportErrorMessage("LuaError", "attempt to index nil");
        assertEquals(Arrays.asList("attempt to index nil"), said("LuaError"));
    }

    @Test
    public void buglyKeepsErrorsUntilInitAndTakesFirstIdsOnly() throws Exception {
        // BuglyWrapper's state is static for the whole run: a fresh copy of the class starts before init.
        Class<?> bugly = freshBuglyWrapper();
        call(bugly, "ReportErrorMessage", "LuaError", "early error");
        call(bugly, "setUserId", "u0");
        call(bugly, "setDeviceId", "d0");
        call(bugly, "setGameUserName", "early name");
        // Before init, nothing reaches Bugly or the log.
        assertEquals(0, ShadowLog.getLogsForTag("CrashReport").size());
        assertEquals(0, said("LuaError").size() + said("BuglyWrapper").size());

        call(bugly, "SDKInit", game);
        // App ids are null so that Bugly, if reached again, refuses them instead of starting up.
        call(bugly, "SDKInit", game, null, false);
        call(bugly, "SDKInit", game, null, "vivo", true);
        // Three SDKInit calls give one Bugly line, so Bugly was set up only once.
        assertEquals(Arrays.asList("[init] meta data of BUGLY_APPID in AndroidManifest.xml should be set."),
                said("CrashReport"));
        // The error reported before init is replayed once init has run, under the BuglyWrapper
        // tag.
        assertEquals(Arrays.asList("early error"), said("BuglyWrapper"));
        // The name set before init is not carried over to Bugly.
        assertNotEquals("early name", CrashReport.getUserData(game, "gameUserName"));

        ShadowLog.clear();
        call(bugly, "setUserId", "u1"); // Bugly without an app id answers each setUserId with one line
        call(bugly, "setUserId", "u2");
        call(bugly, "setDeviceId", "d1");
        call(bugly, "setDeviceId", "d2");
        // One line for two setUserId calls: only the first reached Bugly.
        assertEquals(1, said("CrashReport").size());
        // The first device id is kept and the second is ignored.
        assertEquals("d1", CrashReport.getDeviceID(game));
    }

    /**
     * The SDK's initialisation runs on the main looper, and the log is cleared afterwards so that
     * tests count only their own lines.
     */
    private IAPViVo iapReady() {
        IAPViVo iap = new IAPViVo(game);
        iap.configDeveloperInfo(map("VIVO_APPID", "app1", "NOTIFY_URL", "notify"));
        idle();
        ShadowLog.clear();
        return iap;
    }

    private static Hashtable<String, String> product(String billNO) {
        return map("name", "Gems", "price", "6", "billNO", billNO, "token", "signature");
    }

    private static JSONObject role(String name) throws Exception {
        return new JSONObject().put("userId", "r9").put("userName", name).put("userLevel", "7")
                .put("userVipLevel", "1").put("userPoints", "50").put("serverName", "S1").put("serverId", "101");
    }

    /**
     * Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException when
     * the last key has no value.
     */
    private static Hashtable<String, String> map(String... keysAndValues) {
        Hashtable<String, String> map = new Hashtable<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Runs the main looper, including results delayed by 1 ms. */
    private static void idle() {
        // idleFor moves the looper's clock forward 10 ms and runs everything due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /**
     * Returns only the messages for one tag, in logging order. They build up across calls until
     * ShadowLog.clear.
     */
    private static List<String> said(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * Defines the class bytes again in a child loader, so the copy's static fields start
     * uninitialised. Every other class still comes from the parent, so the copy shares CrashReport
     * with the rest of the test.
     */
    private static Class<?> freshBuglyWrapper() throws Exception {
        String name = BuglyWrapper.class.getName();
        ClassLoader parent = BuglyWrapper.class.getClassLoader();
        byte[] code = parent.getResourceAsStream(name.replace('.', '/') + ".class").readAllBytes();
        return new ClassLoader(parent) {
            Class<?> fresh() {
                return defineClass(name, code, 0, code.length);
            }
        }.fresh();
    }

    /**
     * Invokes the first public method with this name and argument count on a null target, so it
     * must be static. The SDKInit calls use 1, 3 and 4 arguments, so each one reaches a different
     * overload. If nothing matches, NoSuchMethodException is thrown.
     */
    private static void call(Class<?> c, String name, Object... args) throws Exception {
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.invoke(null, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
