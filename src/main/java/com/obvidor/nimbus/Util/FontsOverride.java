/*
 * Loads a font file from the app's assets and writes it by reflection into a named static Typeface
 * field, so later reads of that field return the asset font.
 */
package com.obvidor.nimbus.Util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's static system families (such as "DEFAULT" or "MONOSPACE") with a
 * font from the app's assets, so views without their own typeface use it.
 */
public final class FontsOverride {

    private FontsOverride() {}

    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        // The asset is loaded before the reflective lookup, so a missing asset throws here instead
        // of reaching the logged catch below.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        try {
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // A runtime that keeps the field final leaves the system family as it was.
            Log.w("FontsOverride", "Cannot replace Typeface." + staticTypefaceFieldName, e);
        }
    }
}
