/*
 * Fills a settings dialog with the current user's nick name and wires its logout button, which
 * closes the dialog and then asks FunSDK to log out.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.bean.UserBean;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.utils.ResourceHelper;

/**
 * Shows the current user's nick name and a logout button.
 */
public class SettingDialog extends BaseDialog {

    public SettingDialog(Activity activity) {
        super(activity);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ffunc_dialog_setting"));
        setView(ResourceHelper.getStringById(mContext, "ffunc_title_setting"), false, true);

        TextView tvNickName = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_nick_name"));
        UserBean user = LoginController.getInstance().getCurrUser();
        // With no current user, the nick name view keeps whatever text the layout gives it.
        if (user != null) {
            tvNickName.setText(user.getNickName());
        }

        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_logout")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal comes before logout, so the dialog is already closing when logout
                // runs.
                dismiss();
                FunSDK.getInstance().logout();
            }
        });
    }
}
