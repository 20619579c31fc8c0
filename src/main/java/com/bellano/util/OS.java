package com.bellano.util;

/**
 * Tells which operating system the JVM runs on.
 */
public class OS
{
    private OS()
    {
        super();
    }

    /**
     * True when the JVM runs on Mac OS X. The os.name property is read on each call.
     */
    public static boolean isMacOSX()
    {
        String name = System.getProperty( "os.name" );
        return name != null && name.startsWith( "Mac OS X" );
    }
}
