package cc.solrelor.util;

import android.app.Activity;
import android.webkit.WebChromeClient;

/**
 * WebChromeClient for the activity that shows the page; callers override what they need.
 */
public class DreamChromeClient extends WebChromeClient {

    protected Activity mActivity;

    public DreamChromeClient(Activity activity) {
        mActivity = activity;
    }
}
