/*
 * Builds toasts whose layouts are loaded by resource name. showToast wraps a plain message in the
 * toast layout and can centre it. showAutoLoginToast shows a long toast near the top after login,
 * naming the user by masked phone number or by nickname.
 */
package com.sollarix.csdk.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

public class ToastUtil {

	public static void showToast(Context context, String msg, boolean isLong, boolean isCenter) {
		// makeText supplies the duration, but its default view is then replaced, so the text must
		// also be set on the custom layout's TextView.
		Toast toast = Toast.makeText(context, msg,
				isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		ViewGroup contentView = (ViewGroup) LayoutInflater.from(context).inflate(
				ResourceHelper.getIdByName(context, "layout", "ffunc_layout_toast"), null, false);
		TextView textView = contentView.findViewById(ResourceHelper.getIdByName(context, "id", "ffunc_toast_content1"));
		textView.setText(msg);
		toast.setView(contentView);
		if (isCenter) {
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		toast.show();
	}

	public static void showAutoLoginToast(Context context, String nickName, String tel) {
		Toast toast = new Toast(context);
		ViewGroup contentView = (ViewGroup) LayoutInflater.from(context).inflate(
				ResourceHelper.getIdByName(context, "layout", "ffunc_logined_tip"), null, false);
		TextView textView = contentView.findViewById(
				ResourceHelper.getIdByName(context, "id", "toast_content2"));
		// Marquee scrolling needs a single line and a selected view, so long text scrolls instead
		// of being cut off.
		textView.setSingleLine(true);
		textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		textView.setSelected(true);
		textView.setFocusable(true);
		textView.setFocusableInTouchMode(true);
		ImageView iv_user_icon = contentView.findViewById(
				ResourceHelper.getIdByName(context, "id", "iv_user_icon"));

		// A non-empty phone number takes precedence and is shown masked with the phone icon. A
		// null or empty number falls back to the nickname and the user icon.
		if (!TextUtils.isEmpty(tel)) {
			iv_user_icon.setBackground(
					context.getResources().getDrawable(ResourceHelper.getIdByName(
							context, "drawable", "ffunc_ic_phone")));
			textView.setText(SDKUtils.maskPhoneNumber(tel) +
					ResourceHelper.getStringById(context, "ffunc_login_success"));
		} else {
			iv_user_icon.setBackground(
					context.getResources().getDrawable(ResourceHelper.getIdByName(
							context, "drawable", "ffunc_ic_user")));
			textView.setText(nickName + ResourceHelper.getStringById(context, "ffunc_login_success"));
		}
		toast.setView(contentView);
		// 横屏时使用全屏布局
		if (Configuration.ORIENTATION_LANDSCAPE ==
				context.getResources().getConfiguration().orientation) {
			toast.getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
		toast.setDuration(Toast.LENGTH_LONG);
		// Places the toast at the top of the screen, 20 pixels down.
		toast.setGravity(Gravity.TOP, 0, 20);
		toast.show();
	}
}
