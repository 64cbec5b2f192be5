/*
 * Builds a message dialog with an optional left button and an always-shown right button, using a
 * layout and view ids looked up by name. Each button's click listener is wrapped by onClick. The
 * caller's listener runs first, and then the dialog closes unless setCanDismiss(false) was called.
 */
package com.sollarix.csdk.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sollarix.utils.ResourceHelper;

public class NormalDialog extends BaseDialog {

    /**
     * Defaults to true. It is read on every click, so changing it after construction still takes
     * effect.
     */
    private boolean canDismiss = true;

    public NormalDialog(Context context, String msg, String leftText, View.OnClickListener left,
                        String rightText, View.OnClickListener right) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ffunc_dialog_normal"));

        TextView tvMsg = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_msg"));
        tvMsg.setText(msg);

        Button btnLeft = findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_left"));
        // A null or empty leftText hides the left button and attaches no listener; the right
        // button has no such check.
        if (TextUtils.isEmpty(leftText)) {
            btnLeft.setVisibility(View.GONE);
        } else {
            btnLeft.setText(leftText);
            btnLeft.setOnClickListener(onClick(left));
        }

        Button btnRight = findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_right"));
        btnRight.setText(rightText);
        btnRight.setOnClickListener(onClick(right));
    }

    public void setCanDismiss(boolean canDismiss) {
        this.canDismiss = canDismiss;
    }

    /**
     * A null listener is allowed: the click then only dismisses, or does nothing when canDismiss
     * is false.
     */
    private View.OnClickListener onClick(final View.OnClickListener listener) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                if (canDismiss) {
                    dismiss();
                }
            }
        };
    }
}
