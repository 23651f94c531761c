/*
 * Application subclass that sets up process-wide state in a fixed order. MultiDex is installed
 * while the base context is attached, before onCreate runs. onCreate then caches the resources and
 * application context in static fields and creates StartupSingleton. It then configures the Flurry
 * analytics agent with logging off and a session listener, runs StartupInitializer.init(), and
 * only after that creates LateStartupSingleton.
 */
package com.Caldarel.Tablawi;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication
{

    private static Context appContext;
    private static Resources resources;
    private a client;

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Installing here, ahead of onCreate, lets classes from secondary dex files load by the
        // time onCreate touches the singletons and Flurry.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        client = a.a;
        // Kept in static fields, so they hold the values from the last onCreate for as long as the
        // process lives.
        resources = getResources();
        appContext = getApplicationContext();
        // Touch the singletons so they are created at startup
        StartupSingleton startupInstance = StartupSingleton.Holder.INSTANCE;
        FlurryAgent.setVersionName("5.0.10");
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .withLogLevel(Log.VERBOSE)
                .withListener(new AnalyticsSessionListener())
                .build(this, "YOUR_FLURRY_API_KEY");
        StartupInitializer.init();
        // Read after StartupInitializer.init(), so this singleton is created only once that setup
        // has run.
        LateStartupSingleton lateInstance = LateStartupSingleton.Holder.INSTANCE;
    }
}
