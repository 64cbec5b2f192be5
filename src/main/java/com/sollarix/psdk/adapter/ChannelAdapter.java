/*
 * Base for channel plug-ins: login only stores the callback, which the subclass calls later with
 * its raw login result.
 */
package com.sollarix.psdk.adapter;

import com.sollarix.psdk.plugin.IChannel;

public abstract class ChannelAdapter implements IChannel {

    protected LoginCallBack loginCallBack;

    @Override
    public void login(LoginCallBack loginCallBack) {
        this.loginCallBack = loginCallBack;
    }
}
