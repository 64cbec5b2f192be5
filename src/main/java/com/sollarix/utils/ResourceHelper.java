/*
 * Resolves resource ids by type and name in the context's own package, and reads strings and
 * colours through those ids.
 */
package com.sollarix.utils;

import android.content.Context;

/**
 * Resources are looked up by name, so the SDK works without the host's R class.
 */
public class ResourceHelper {

    public static int getIdByName(Context context, String type, String name) {
        // getIdentifier returns 0 when no resource has this name, and getString or getColor then
        // throw Resources.NotFoundException.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getStringById(Context context, String name) {
        return context.getString(getIdByName(context, "string", name));
    }

    public static int getColorById(Context context, String name) {
        return context.getColor(getIdByName(context, "color", name));
    }
}
