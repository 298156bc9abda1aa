package com.velnovel.android.mdm.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Looks up the app's resources by name, for texts, icons and views that are chosen at run time.
 */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    /** The id of the named resource of the given type in the app package, 0 if there is none. */
    public static int getResourceId(Context context, String name, String type) {
        // Searches only the app's own package; getIdentifier returns 0 when nothing matches.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** The id of the named view id, 0 if there is none. */
    public static int getId(Context context, String name) {
        return getResourceId(context, name, "id");
    }

    /** The named string, null if there is none. */
    public static String getString(Context context, String name) {
        int id = getResourceId(context, name, "string");
        return id == 0 ? null : context.getResources().getString(id);
    }

    /** The named string with its styling, null if there is none. */
    public static CharSequence getText(Context context, String name) {
        int id = getResourceId(context, name, "string");
        return id == 0 ? null : context.getResources().getText(id);
    }

    /** The named colour, 0 if there is none. */
    public static int getColor(Context context, String name) {
        int id = getResourceId(context, name, "color");
        // A missing colour gives 0, which is transparent black and looks the same as a real colour
        // of 0.
        return id == 0 ? 0 : context.getResources().getColor(id, context.getTheme());
    }

    /** The named resource decoded as a bitmap, null if it is absent or no bitmap. */
    public static Bitmap loadBitmap(Context context, String name, String type) {
        int id = getResourceId(context, name, type);
        // decodeResource returns null when the resource is not a decodable image.
        return id == 0 ? null : BitmapFactory.decodeResource(context.getResources(), id);
    }

    /** The drawable drawn into an ARGB_8888 bitmap of its intrinsic size (at least 1 x 1). */
    public static Bitmap toBitmap(Drawable drawable) {
        // Drawables without an intrinsic size report -1, so each side is raised to 1 to keep
        // createBitmap valid.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, or the drawable paints into whatever bounds it had
        // before.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
