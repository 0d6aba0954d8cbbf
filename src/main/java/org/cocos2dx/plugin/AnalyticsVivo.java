package org.cocos2dx.plugin;

import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Analytics plugin whose methods do nothing except level-up reporting, which goes to SDKWrapper.
 * Both version getters always return "0.0.0".
 */
public class AnalyticsVivo  implements InterfaceAnalytics{

    protected static String TAG = "AnalyticsCocoAnalyse";
    /**
     * Static, so setDebugMode on any instance turns LogD on or off for every instance.
     */
    private static boolean isDebug = false;

    protected static void LogE(String msg, Exception e) {
        Log.e(TAG, msg, e);
        e.printStackTrace();
    }
    protected static void LogD(String msg) {
        if (isDebug) {
            Log.d(TAG, msg);
        }
    }

    public AnalyticsVivo(Context context) {

    }

    @Override
    public void setDebugMode(boolean debug) {
        isDebug = debug;
    }

    @Override
    public void startSession(String e) {

    }

    public void onResume() {

    }

    public void onPause() {

    }

    @Override
    public void stopSession() {

    }

    @Override
    public void setSessionContinueMillis(int e) {

    }

    @Override
    public void logError(String e, String d) {

    }

    @Override
    public void logEvent(String e) {

    }

    @Override
    public void logEvent(String e, Hashtable<String, String> d) {

    }

    @Override
    public void logTimedEventBegin(String e) {

    }

    @Override
    public void logTimedEventEnd(String e) {

    }

    @Override
    public String getSDKVersion() {
        return "0.0.0";
    }

    @Override
    public String getPluginVersion() {
        return "0.0.0";
    }

    @Override
    public void setCaptureUncaughtException(boolean b) {

    }

    public void setAccountWithID(String s) {

    }

    public void registerUser(String s) {

    }

    public void login(JSONObject j) {

    }

    public void logout() {

    }

    public void setUserId(String s) {

    }

    public void setUserName(String s) {

    }

    public void setGameServer(String s) {

    }

    public void setChannel(String s) {

    }

    public void setVersionName(String s) {

    }

    public void setLocation(JSONObject j) {

    }

    public void setGender(int gender) {

    }

    public void setAge(int age) {
    }

    public void setChannelId(String s) {

    }

    public void setSessionReportsOnCloseEnabled(String s) {

    }

    public void setCrashReportingEnabled(String s) {

    }

    public void setReportLocation(boolean b) {

    }

    /**
     * Forwards to SDKWrapper, which stores the level as text and reports the current role info to
     * the Vivo SDK.
     */
    public void userLevelUp(int level) {
        SDKWrapper.userLevelUp(level);
    }

    /**
     * Integer.parseInt throws NumberFormatException on null or non-numeric text such as "12a", and
     * nothing here catches it.
     */
    public void userLevelUp(String level) {
        userLevelUp(Integer.parseInt(level));
    }

    public void logPageView(){

    }

    public void logTimedEventBeginWithParams(JSONObject j){

    }
}
