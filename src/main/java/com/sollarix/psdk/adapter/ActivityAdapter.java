/*
 * Lets one component receive the activity results that SollaRix.onActivityResult passes on once
 * setActivity has registered it.
 */
package com.sollarix.psdk.adapter;

import android.content.Intent;

/**
 * Receives the activity results that the game forwards to SollaRix.
 */
public interface ActivityAdapter {

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
