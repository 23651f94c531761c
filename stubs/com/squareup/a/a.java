// Stands in for an obfuscated Square library client (class a) that no package serves. A plain
// stand-in: its shared instance does nothing.
package com.squareup.a;

/**
 * A client with one shared instance, a.
 */
public final class a
{

    public static final a a = new a();

    private a()
    {
    }
}
