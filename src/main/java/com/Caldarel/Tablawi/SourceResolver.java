package com.Caldarel.Tablawi;

import android.content.Context;

/**
 * Names where the app's content comes from. This build has one source, the app itself, with id 0.
 */
public final class SourceResolver
{

    private SourceResolver()
    {
    }

    public static int getDefaultId(Context context)
    {
        return 0;
    }

    /**
     * The source's display name: the app's label, since the app is the only source.
     */
    public static String getName(Context context, int id)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
