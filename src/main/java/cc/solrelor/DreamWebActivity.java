/*
 * Hosts a full-screen WebView that opens the URL passed in the launching intent, shows the page
 * title in a header and keeps every followed link inside the same view. onCreate reads the URL,
 * inflates the layout, binds the views and then configures and loads the WebView, in that order
 * because each step uses fields the previous one set. The back image steps back through the page
 * history and closes the screen only when there is none. Whenever the window gains focus, a
 * handler message asks the page to run its order-check script.
 */
package cc.solrelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.solrelor.util.DreamChromeClient;
import cc.solrelor.util.DreamResource;

public class DreamWebActivity extends Activity {

    private static final String TAG = "DreamWebActivity";
    private WebView wv;
    private RelativeLayout rl_wx;
    private TextView mTitle;
    private ImageView mBack_close;
    private String url;
    private Activity instance;
    private boolean ishasFocus = false;

    /**
     * 窗口有焦点时，通知页面检查订单
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (ishasFocus) {
                    wv.loadUrl("javascript:onCheckOrder()");
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = DreamWebActivity.this;
        initdata(); //获取链接
        setContentView(DreamResource.getLayoutID(instance, "qsmy_web_view"));
        initView();
        initWebViewSetting();
    }

    private void initView() {
        mTitle = (TextView) findViewById(DreamResource.getIdentifier(instance, "id", "qsmy_tv_wx"));
        mBack_close = (ImageView) findViewById(DreamResource.getIdentifier(instance, "id", "qsmy_iv_wx"));
        // 得到WebView
        wv = (WebView) findViewById(DreamResource.getIdentifier(instance, "id", "qsmy_wx"));
        rl_wx = (RelativeLayout) findViewById(DreamResource.getIdentifier(instance, "id", "qsmy_rl_wx"));
        mBack_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wv != null) {
                    if (wv.canGoBack()) {
                        wv.goBack();
                    } else {
                        finish();
                    }
                }


            }
        });
    }

    /**
     * Static entry point for opening a page: a null activity is ignored, and the url travels in
     * the "url" extra that initdata reads back, so a null url arrives as null.
     */
    public static void jump(Activity act, String url) {

        if (act == null) {
            return;
        }
        Intent intent = new Intent(act, DreamWebActivity.class);
        intent.putExtra("url", url);
        act.startActivity(intent);
    }

    private void initdata() {
        url = getIntent().getStringExtra("url");
    }

    private void initWebViewSetting() {

        // WebView timers are shared by all WebViews in the process, so this restarts them in case
        // another view paused them.
        wv.resumeTimers();
        WebSettings wsetting = wv.getSettings();
        wsetting.setJavaScriptEnabled(true);
        wsetting.setLoadsImagesAutomatically(true);
        wsetting.setAppCacheEnabled(false);
        wsetting.setDomStorageEnabled(true);
        // Text zoom is pinned at 100 percent so pages render at their designed size.
        wsetting.setTextZoom(100);
        wv.setWebChromeClient(new DreamChromeClient(this) {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                mTitle.setText(title);
            }
        });

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                try {
                    if (wv != null) {
                        wv.loadUrl(url);
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        });
        mloadUrl();

    }

    private void mloadUrl() {

        wv.loadUrl(url);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ishasFocus = hasFocus;
        if (hasFocus) {
            mHandler.sendEmptyMessage(1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
    }

}
