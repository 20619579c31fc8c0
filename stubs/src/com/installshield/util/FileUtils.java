package com.installshield.util;

/**
 * Stand-in for the installer framework's file name helpers.
 */
public class FileUtils
{
    /**
     * Returns the name with each '/' and '\' replaced by the separator.
     */
    public static String normalizeFileName( String name, char separator )
    {
        return name.replace( '\\', separator ).replace( '/', separator );
    }
}
