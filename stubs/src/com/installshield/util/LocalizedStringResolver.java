package com.installshield.util;

import java.util.Arrays;

/**
 * Stand-in for the installer framework's localized messages. The framework's resource bundles are
 * not here, so the message is the key followed by its arguments.
 */
public class LocalizedStringResolver
{
    public static String resolve( String bundle, String key, String[] args )
    {
        return key + " " + Arrays.asList( args );
    }
}
