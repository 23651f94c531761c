package com.Caldarel.Tablawi;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils
{

    private ThemeUtils()
    {
    }

    /**
     * The colour the theme gives attr (the default colour of a colour state list), or -1, the app's
     * "no colour", when it gives none.
     */
    public static int resolveColor(Context context, int attr)
    {
        return resolveColor(context, attr, -1);
    }

    /**
     * The resource the theme's attr points to (a style, a layout, ...), or 0 when it points to none.
     */
    public static int resolveResourceId(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    /**
     * The context with theme laid over its own theme.
     */
    public static Context createThemedContext(Context context, int theme)
    {
        return new ContextThemeWrapper(context, theme);
    }

    /**
     * The theme's primary text colour, or -1 when it gives none.
     */
    public static int getPrimaryTextColor(Context context)
    {
        return resolveColor(context, android.R.attr.textColorPrimary, -1);
    }

    /**
     * The theme's secondary text colour, or fallback when it gives none.
     */
    public static int getSecondaryTextColor(Context context, int fallback)
    {
        return resolveColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int resolveColor(Context context, int attr, int fallback)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
