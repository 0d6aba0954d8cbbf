/*
 * Shows a modal dialog with a message and two clickable text buttons, using a fixed layout and a
 * dialog theme looked up by name. Callers construct it, then fill the message and each button
 * through the setters before calling show. A button runs only the caller's listener, so any
 * dismissal must happen inside that listener.
 */
package cc.solrelor;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cc.solrelor.qinsmoon.R;
import cc.solrelor.util.DreamResource;

public class DreamAlertDialog extends Dialog {
    public DreamAlertDialog(Context context) {
        super(context, DreamResource.getIdentifier(context, "style", "QSMYcustomDialog"));
        // The content view must be set here, because every setter finds its view in this layout
        // with findViewById.
        this.setContentView(R.layout.qsmy_alert_dialog);
    }

    public void setMessage(CharSequence message) {
        TextView messageTv = (TextView) findViewById(R.id.qsmy_alert_show_txt);
        messageTv.setText(message);
    }

    public void setRightButton(CharSequence message, View.OnClickListener listener) {
        TextView TvR = (TextView) findViewById(R.id.qsmy_alert_right);
        TvR.setText(message);
        TvR.setClickable(true);
        TvR.setOnClickListener(listener);
    }

    public void setLeftButton(CharSequence message, View.OnClickListener listener) {
        TextView TvL = (TextView) findViewById(R.id.qsmy_alert_left);
        TvL.setText(message);
        TvL.setClickable(true);
        TvL.setOnClickListener(listener);
    }


}
