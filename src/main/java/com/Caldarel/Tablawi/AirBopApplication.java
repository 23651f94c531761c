package com.Caldarel.Tablawi;

import android.app.Application;

/**
 * AndromoApplication's superclass, standing in for the AirBop push-notification service's
 * application class: a plain Application that registers for no push messages.
 */
public class AirBopApplication extends Application
{
}
