package com.installshield.util;

import java.io.Serializable;

/**
 * Stand-in for the installer framework's file attributes: flags, and POSIX permissions such as
 * "rwxr-x---".
 */
public class FileAttributes
    implements Serializable
{
    public static final int DIRECTORY = 4096;

    private int     flags;
    private String  permissions;

    public FileAttributes( int flags, String permissions )
    {
        this.flags = flags;
        this.permissions = permissions;
    }

    public boolean getAttributeState( int flag )
    {
        return (flags & flag) != 0;
    }
    public String getPermissions()
    {
        return permissions;
    }
}
