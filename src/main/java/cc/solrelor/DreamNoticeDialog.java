/*
 * Shows a modal dialog with a message and a single clickable centre button, built from its own
 * layout and the same named dialog theme as the two-button alert. The centre button's listener is
 * its only click handling, so closing the dialog is the caller's job.
 */
package cc.solrelor;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cc.solrelor.qinsmoon.R;
import cc.solrelor.util.DreamResource;

public class DreamNoticeDialog extends Dialog {

    public DreamNoticeDialog(Context context) {
        super(context, DreamResource.getIdentifier(context, "style", "QSMYcustomDialog"));
        this.setContentView(R.layout.qsmy_notice_dialog);
    }

    public void setMessage(CharSequence message) {
        // The message view uses the same id as the one in the alert dialog's layout.
        TextView messageTv = (TextView) findViewById(R.id.qsmy_alert_show_txt);
        messageTv.setText(message);
    }

    public void setCenterButton(CharSequence message, View.OnClickListener listener) {
        TextView TvC = (TextView) findViewById(R.id.qsmy_alert_center);
        TvC.setText(message);
        TvC.setClickable(true);
        TvC.setOnClickListener(listener);
    }


}
