/*
 * Holds a static registry of PluginListener objects plus a running flag, which together relay
 * activity lifecycle calls to plugins. Calling the static onResume sets the flag true and onPause
 * sets it false. SDKWrapper reads isRunning to decide whether to report a result now or to
 * register a one-shot listener that fires on the next onResume. Each dispatch loops over a copy of
 * the list, so a listener may unregister itself during the callback. onDestroy notifies every
 * listener and then empties the registry.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;

public class PluginUtil {
    /**
     * Subclasses must implement onResume and onPause; onNewIntent, onDestroy and onStop default to
     * doing nothing.
     */
    public static abstract class PluginListener {
        public abstract void onResume();
        public abstract void onPause();

        public void onNewIntent(Intent intent) {

        }

        public void onDestroy() {

        }

        public void onStop() {

        }

    }

    /**
     * Starts false, so isRunning reports false until the first onResume call.
     */
    static private boolean _isRunning = false;
    private static ArrayList<PluginListener> listeners = new ArrayList<PluginListener>();

    static public boolean isRunning() {
        return _isRunning;
    }

    static public String getAppName(Context context) {
        // Returns the application's label from the package manager as a String.
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo())
                .toString();
    }

    public static void watchContext(PluginListener listener) {
        // contains relies on equals, so one listener object is registered at most once.
        // Registering it again while it is still pending has no effect, and it fires only once.
        if (listeners.contains(listener)) return;
        listeners.add(listener);
    }

    public static void unWatchContext(PluginListener listener) {
        // Removing a listener that is not registered does nothing.
        if (!listeners.contains(listener)) return;
        listeners.remove(listener);
    }

    public static void unWatchContextALL() {
        listeners.clear();
    }

    public static void onResume() {
        _isRunning = true;
        // Iterating over the copy prevents a ConcurrentModificationException when a listener calls
        // unWatchContext from inside its onResume, as each SDKWrapper listener does.
        ArrayList<PluginListener> copy = new ArrayList<>(listeners);
        for (PluginListener listener : copy) {
            listener.onResume();
        }
    }

    public static void onPause() {
        _isRunning = false;
        ArrayList<PluginListener> copy = new ArrayList<>(listeners);
        for (PluginListener listener : copy) {
            listener.onPause();
        }
    }

    public static void onNewIntent(Intent intent) {
        ArrayList<PluginListener> copy = new ArrayList<>(listeners);
        for (PluginListener listener : copy) {
            listener.onNewIntent(intent);
        }
    }

    public static void onDestroy() {
        ArrayList<PluginListener> copy = new ArrayList<>(listeners);
        for (PluginListener listener : copy) {
            listener.onDestroy();
        }
        // The registry is cleared after every listener has been notified, so nothing carries over
        // to the next activity.
        unWatchContextALL();
    }

    public static void onStop() {
        ArrayList<PluginListener> copy = new ArrayList<>(listeners);
        for (PluginListener listener : copy) {
            listener.onStop();
        }
    }

    public static String getAppVersion(final Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            // Looks up the app's own package; the GET_ACTIVITIES flag only adds activity info, and
            // only versionName is read from the result.
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // If the lookup throws NameNotFoundException, pi stays null and an empty string is
        // returned instead of a version.
        return pi != null ? pi.versionName : "";
    }
}
