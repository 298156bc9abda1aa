/*
 * Lists the selectable fonts, each tied to an asset path inside the app's assets for FontCache to
 * load.
 */
package com.velnovel.android.mdm.common.font;

public enum FontFace
{
    Default("fonts/OpenSans-Regular.ttf"), Light("fonts/OpenSans-Light.ttf"), Regular("fonts/OpenSans-Regular.ttf"), SemiBold(
            "fonts/OpenSans-Semibold.ttf"), Bold("fonts/OpenSans-Bold.ttf"), Icomoon("fonts/icomoon.ttf");

    private final String fontPath;

    FontFace(String fontPath)
    {
        this.fontPath = fontPath;
    }

    public final String getFontPath()
    {
        return fontPath;
    }

}
