/*
 * Base for the SDK's dialogs. It applies the ffunc_dialog style, keeps the context for resource
 * lookups and wires a shared title bar. Subclasses set their layout first and then call setView,
 * which fills the title and hooks up the back and close icons. The two-argument constructor
 * instead builds a bare spinner, which LoginDialog passes as the dialog for its login requests.
 */
package com.sollarix.csdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollarix.utils.ResourceHelper;

public class BaseDialog extends Dialog {

    protected Context mContext;

    public BaseDialog(Context context) {
        super(context, ResourceHelper.getIdByName(context, "style", "ffunc_dialog"));
        mContext = context;
    }

    /**
     * A loading dialog: just a spinning ProgressBar.
     */
    public BaseDialog(Context context, boolean cancelable) {
        this(context);
        setContentView(new ProgressBar(context));
        // With cancelable set to false, the back key does not close the spinner.
        setCancelable(cancelable);
    }

    /**
     * Fills the title bar of the current content view, so call it after setContentView.
     */
    public void setView(String title, boolean showBack, boolean showClose) {
        // The current layout must contain tv_title, iv_back and iv_close; if one is missing,
        // findViewById returns null and this throws a NullPointerException.
        TextView tvTitle = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_title"));
        tvTitle.setText(title);

        View back = findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_back"));
        back.setVisibility(showBack ? View.VISIBLE : View.GONE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back goes through onBackPressed, so it honours cancelable, and when it closes
                // the dialog the cancel and dismiss listeners run.
                onBackPressed();
            }
        });

        View close = findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_close"));
        close.setVisibility(showClose ? View.VISIBLE : View.GONE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close dismisses the dialog whether or not it is cancelable.
                dismiss();
            }
        });
    }
}
