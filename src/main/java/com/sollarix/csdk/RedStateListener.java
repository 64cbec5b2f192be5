/*
 * Receives a red state token and a red available count.
 */
package com.sollarix.csdk;

public interface RedStateListener {

    void onRedState(String token);

    void onRedAvailable(int available);
}
