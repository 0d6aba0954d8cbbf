/*
 * Shows a modal dialog containing a WebView, a title and two buttons, loading the given URL with
 * JavaScript on. A link the user follows is not opened in the dialog but handed to
 * DreamWebActivity, which opens it full screen; telephone links are swallowed instead. The context
 * must be an Activity, because the constructor casts it for that launch.
 */
package cc.solrelor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cc.solrelor.qinsmoon.R;
import cc.solrelor.util.DreamResource;

public class DreamWebDialog extends Dialog {

    private Activity mContext;
    private TextView mTitle;
    private WebView mWebView;
    private String Tag = "DreamWebDialog";
    public DreamWebDialog(Context context, String url) {
        super(context, DreamResource.getIdentifier(context, "style", "QSMYcustomDialog"));
        mContext = (Activity) context;
        this.setContentView(R.layout.qsmy_web_dialog);
        MyClient client = new MyClient();
        client.mContext=mContext;
        mTitle = (TextView) findViewById(R.id.qsmy_web_title);
        mWebView = (WebView) findViewById(R.id.web_qsmy);
        mWebView.loadUrl(url);
        mWebView.setWebViewClient(client);
        WebSettings wsetting = mWebView.getSettings();
        wsetting.setJavaScriptEnabled(true);
    }

    /**
     * Holds its own Activity reference, set right after construction, because the static jump
     * method needs an Activity to start from.
     */
    class MyClient extends WebViewClient {
        Activity mContext;
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A url containing "tel:" anywhere is consumed and not opened at all.
            if(url.indexOf("tel:") >= 0){
                return true;
            }
            DreamWebActivity.jump(mContext, url);
            return true;
        }

    }






    @Override
    public void setTitle(CharSequence title) {
        if (mTitle != null) {
            mTitle.setText(title);
        }

    }

    public void setRightButton( View.OnClickListener listener) {

        TextView TvR = (TextView) findViewById(R.id.btn_right);
        TvR.setClickable(true);
        TvR.setOnClickListener(listener);
    }

    public void setLeftButton( View.OnClickListener listener) {
        TextView TvL = (TextView) findViewById(R.id.btn_left);
        TvL.setClickable(true);
        TvL.setOnClickListener(listener);
    }


}
