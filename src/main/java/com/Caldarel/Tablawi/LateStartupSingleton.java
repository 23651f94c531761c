package com.Caldarel.Tablawi;

/**
 * One instance per process, created on first touch of Holder.INSTANCE (AndromoApplication touches
 * it last in onCreate, after StartupInitializer.init()).
 */
public final class LateStartupSingleton
{

    private LateStartupSingleton()
    {
    }

    /** The class loader creates INSTANCE the first time Holder is used, once. */
    static final class Holder
    {
        static final LateStartupSingleton INSTANCE = new LateStartupSingleton();
    }
}
