/*
 * Implements the analytics plugin interface with almost every method left as an empty no-op. The
 * real behaviour is limited to three things: a debug flag that gates LogD, fixed version strings,
 * and level-up calls. Level-ups are forwarded to SDKWrapper.userLevelUp, which stores the level
 * and re-reports role info to vivo. TAG and isDebug are static, so calling setDebugMode on any
 * instance changes logging for all of them.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

import org.json.JSONObject;

public class AnalyticsVivo  implements InterfaceAnalytics{

    protected static String TAG = "AnalyticsCocoAnalyse";
    /**
     * Static, so it is shared by every instance and starts false until setDebugMode is called.
     */
    private static boolean isDebug = false;

    /**
     * Writes the error twice: once to logcat under TAG and once as a stack trace on standard
     * error. This happens regardless of isDebug.
     */
    protected static void LogE(String msg, Exception e) {
        Log.e(TAG, msg, e);
        e.printStackTrace();
    }
    protected static void LogD(String msg) {
        if (isDebug) {
            Log.d(TAG, msg);
        }
    }

    /**
     * The context is not kept, so creating an instance has no side effects.
     */
    public AnalyticsVivo(Context context) {

    }

    @Override
    public void setDebugMode(boolean debug) {
        isDebug = debug;
    }

    @Override
    public void startSession(String appKey) {

    }

    public void onResume() {

    }

    public void onPause() {

    }

    @Override
    public void stopSession() {

    }

    @Override
    public void setSessionContinueMillis(int millis) {

    }

    @Override
    public void logError(String errorId, String message) {

    }

    @Override
    public void logEvent(String eventId) {

    }

    @Override
    public void logEvent(String eventId, Hashtable<String, String> paramMap) {

    }

    @Override
    public void logTimedEventBegin(String eventId) {

    }

    @Override
    public void logTimedEventEnd(String eventId) {

    }

    @Override
    public String getSDKVersion() {
        // A fixed placeholder string, returned the same way by getPluginVersion and
        // SDKWrapper.getSDKVersion.
        return "0.0.0";
    }

    @Override
    public String getPluginVersion() {
        return "0.0.0";
    }

    @Override
    public void setCaptureUncaughtException(boolean isEnabled) {

    }

    public void setAccountWithID(String accountId) {

    }

    public void registerUser(String userId) {

    }

    public void login(JSONObject info) {

    }

    public void logout() {

    }

    public void setUserId(String userId) {

    }

    public void setUserName(String userName) {

    }

    public void setGameServer(String server) {

    }

    public void setChannel(String channel) {

    }

    public void setVersionName(String versionName) {

    }

    public void setLocation(JSONObject location) {

    }

    public void setGender(int gender) {

    }

    public void setAge(int age) {
    }

    public void setChannelId(String channelId) {

    }

    public void setSessionReportsOnCloseEnabled(String enabled) {

    }

    public void setCrashReportingEnabled(String enabled) {

    }

    public void setReportLocation(boolean enabled) {

    }

    public void userLevelUp(int level) {
        // SDKWrapper turns the number into a string (12 becomes "12") and sends it with the role
        // fields last set by setGameInfo.
        SDKWrapper.userLevelUp(level);
    }

    public void userLevelUp(String level) {
        // Integer.parseInt accepts only a plain integer string, so "12" becomes 12, while "12a" or
        // null throws NumberFormatException to the caller.
        userLevelUp(Integer.parseInt(level));
    }

    public void logPageView(){

    }

    public void logTimedEventBeginWithParams(JSONObject params){

    }
}
