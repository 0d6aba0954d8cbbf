/*
 * Static wrapper around the Bugly crash-report SDK. One of the three SDKInit overloads stores the
 * context and starts crash reporting once, and only after that do the user and game metadata
 * setters and the error reporting have any effect. Messages passed to ReportErrorMessage before
 * init are kept in logErrors and written to BuglyLog when init finishes. Every field is static, so
 * all callers share one init state. Except for ReportErrorMessage, any call made before init
 * returns without doing anything.
 */
package org.cocos2dx.bugly;

import android.content.Context;
import android.util.Log;

import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;

public class BuglyWrapper {
	/**
	 * Tag for local logcat output, and also the tag under which buffered pre-init errors are
	 * flushed.
	 */
	protected static String TAG = "BuglyWrapper";
    protected static String Key = "logError";
	
    /**
     * Every SDKInit call overwrites this, including calls with null or calls after init, so a
     * later SDKInit(null) makes the context-dependent setters return early.
     */
    public static Context mCtx = null;
    private static boolean isInited = false;
    private static boolean isSetUserId = false;
    private static boolean isSetDeviceId = false;

    /**
     * Grows by one entry per pre-init ReportErrorMessage call and is emptied only by
     * reportLogErrors.
     */
    private static List<String> logErrors = new ArrayList<String>();

    private static boolean isDebug;
    
    /**
     * Writes to logcat with the throwable and also prints the stack trace to standard error.
     */
    protected static void LogE(String msg, Exception e){
    	Log.e(TAG, msg, e);
    	e.printStackTrace();
    }    
    /**
     * Prints only when isDebug is true.
     */
    protected static void LogD(String msg){
    	if(isDebug)
    		Log.d(TAG, msg);
    }
    
    private static void addLogError(String err){
        logErrors.add(err);
    }
    /**
     * Sends buffered messages in insertion order, then clears the list so a later flush cannot
     * send them again.
     */
    private static void reportLogErrors(){
        if(logErrors.isEmpty())
            return;
        
        for (int i = 0; i < logErrors.size(); ++i){
        	BuglyLog.e(TAG, logErrors.get(i));	        
        }
        logErrors.clear();
    }
    
    public static void SDKInit(Context ctx){
    	mCtx = ctx;
    	if(ctx == null)
    		return;
        
        // Second and later calls stop here and keep the first configuration, but mCtx has already
        // been replaced above.
        if(isInited)
            return;

        CrashReport.initCrashReport(ctx);
        
        isInited = true;
        
        // Buffered errors are flushed only on the call that actually performs init.
        reportLogErrors();
    }
    
    /**
     * Same flow as the one-argument overload, but the app key and the isOn flag go to
     * initCrashReport.
     */
    public static void SDKInit(Context ctx, String sdkKey, boolean isOn){
    	mCtx = ctx;
    	if(ctx == null)
    		return;
        
        if(isInited)
            return;

        CrashReport.initCrashReport(ctx, sdkKey, isOn);
        
        isInited = true;
        
        reportLogErrors();
    }
    
    public static void SDKInit(Context ctx, String sdkKey, String channel, boolean isOn){
    	mCtx = ctx;
    	if(ctx == null)
    		return;
        
        if(isInited)
            return;

        // Builds a UserStrategy that carries the channel; mCtx equals ctx at this point.
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(mCtx);
        strategy.setAppChannel(channel);
        CrashReport.initCrashReport(mCtx, sdkKey, isOn, strategy);
        
        isInited = true;
        
        reportLogErrors();
    }

    /**
     * Only the first id set after init counts; a call made before init does not set the flag, so
     * it can be repeated once init has run.
     */
    public static void setUserId(String id){
    	if(!isInited)
            return;
        
        if(isSetUserId)
            return;
        
        CrashReport.setUserId(id);
        isSetUserId = true;
    }
    
    /**
     * Same one-shot rule as setUserId, and it also needs a non-null mCtx.
     */
    public static void setDeviceId(String id){
    	if(!isInited)
            return; 
        
        if(mCtx == null)
            return;
        
        if(isSetDeviceId)
            return;
        
        CrashReport.setDeviceId(mCtx, id);
        
        isSetDeviceId = true;
    }
    
    /**
     * Stored as Bugly user data under "gameUserName"; unlike the id setters, every call sends its
     * new value.
     */
    public static void setGameUserName(String name){
    	if(!isInited)
            return;
        
        if(mCtx == null)
            return;
        
        CrashReport.putUserData(mCtx, "gameUserName", name);
    }
    
    public static void setGameServerName(String name){
    	if(!isInited)
            return;
        
        if(mCtx == null)
            return;
        
        CrashReport.putUserData(mCtx, "gameServerName", name);
    }
    
    public static void setGameServerId(String id){
    	if(!isInited)
            return;
        
        if(mCtx == null)
            return;
        
        CrashReport.putUserData(mCtx, "gameServerId", id);
    }
    
    public static void setGameUserId(String id){
    	if(!isInited)
            return;
        
        if(mCtx == null)
            return;
        
        CrashReport.putUserData(mCtx, "gameUserId", id);
    }
    
    /**
     * Triggers the SDK's test crash, but only after init with a context present.
     */
    public static void testJavaCrash(){
    	if(!isInited)
            return;
        
        if(mCtx == null)
            return;
        
        CrashReport.testJavaCrash();
    }
    
    /**
     * Before init, only msg is buffered and tag is discarded. Errors thrown
     * by BuglyLog are logged locally, not passed on.
     */
    public static void ReportErrorMessage(String tag, String msg){
        // Only the message is buffered; when flushed it is logged under TAG, not the caller's tag.
        if(!isInited){
        	addLogError(msg);
            return;
        }
        
        try
        {
        	BuglyLog.e(tag, msg);
        }
        catch(Exception e)
        {
        	// Failures inside BuglyLog are logged locally and not rethrown to the caller.
        	LogE("ReportErrorMessage", e);
        }
    }
    
    
}
