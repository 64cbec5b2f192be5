// Stand-in for the QuickSDK channel jar (an outside SDK that cannot be had here): the callback its calls answer through.
package com.quicksdk;

public interface BaseCallBack {
    void onSuccess(Object... objects);

    void onFailed(Object... objects);
}
