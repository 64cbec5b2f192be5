/*
 * Fills NormalDialog with the message and the ffunc_ok label as its only button text, leaving the
 * other button's text and both listeners null.
 */
package com.sollarix.csdk.ui;

import android.content.Context;

import com.sollarix.utils.ResourceHelper;

/**
 * Anti-addiction tips: the message and one button that closes it.
 */
public class AntiTipsDialog extends NormalDialog {

    public AntiTipsDialog(Context context, String msg) {
        super(context, msg, null, null, ResourceHelper.getStringById(context, "ffunc_ok"), null);
    }
}
