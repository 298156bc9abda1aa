/*
 * Turns a FontFace into a Typeface loaded from the app's assets, caching results in a static
 * Hashtable keyed by asset path. Faces that share a path, such as Default and Regular, share one
 * Typeface.
 */
package com.velnovel.android.mdm.common.font;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.velnovel.android.mdm.common.util.Logger;

import java.util.Hashtable;

public final class FontCache
{
    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    public static Typeface getTypeface(Context context, FontFace font)
    {
        return loadTypeface(context, font.getFontPath());
    }

    private static Typeface loadTypeface(Context context, String typefaceName)
    {
        // The lookup and the load run under one lock, so two threads asking for the same uncached
        // font cannot both load it.
        synchronized (cache)
        {
            Typeface typeface = cache.get(typefaceName);
            if (typeface == null)
            {
                try
                {
                    AssetManager assetManager = context.getAssets();
                    typeface = Typeface.createFromAsset(assetManager, typefaceName);
                    if (typeface != null)
                    {
                        cache.put(typefaceName, typeface);
                    }
                }
                catch (Exception e)
                {
                    // A failed load is logged and returns null, and since nothing is cached the
                    // next call tries again.
                    Logger.logFault("CustomFonts", Logger.format("Could not get typeface [%s], error returned [%s]", typefaceName,
                            e.getMessage()));
                }
            }
            return typeface;
        }
    }

}
