package com.Caldarel.Tablawi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Entry point for the screens' ads. Its ad service is a plain stand-in: no ad network is joined, no
 * ads are shown, and the ad container stays empty.
 */
public final class AdManager
{

    private AdManager()
    {
    }

    /**
     * Where ads would be loaded into container; with the stand-in it stays empty.
     */
    public static void setupAds(Activity activity, LinearLayout container)
    {
    }

    /**
     * Where paused ads would resume; the stand-in has none.
     */
    public static void resume()
    {
    }
}
