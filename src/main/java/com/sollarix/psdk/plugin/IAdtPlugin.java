/*
 * Receives custom events as a key-to-value map; SollaRix only stores the plug-in and returns it.
 */
package com.sollarix.psdk.plugin;

import java.util.Map;

/**
 * The game's ad-tracking plug-in, handed in through SollaRix.setAdtPlugin.
 */
public interface IAdtPlugin {

    void onCustomEvent(Map<String, Object> params);
}
