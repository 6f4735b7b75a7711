package com.renlalia.main;

import android.content.Context;

/**
 * Looks resources up by name in the app's own package, so that plug-in code needs no R class.
 */
public class Resources {
    public static int getStringResource(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static int getDrawableResource(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
