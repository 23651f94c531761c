package com.Caldarel.Tablawi;

/**
 * One instance per process, created on first touch of Holder.INSTANCE (AndromoApplication touches
 * it early in onCreate, before the analytics are configured).
 */
public final class StartupSingleton
{

    private StartupSingleton()
    {
    }

    /** The class loader creates INSTANCE the first time Holder is used, once. */
    static final class Holder
    {
        static final StartupSingleton INSTANCE = new StartupSingleton();
    }
}
