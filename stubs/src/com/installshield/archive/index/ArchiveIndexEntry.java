package com.installshield.archive.index;

import com.installshield.util.FileAttributes;

import java.io.Serializable;

/**
 * Stand-in for the installer framework's indexed entry of an installer.
 */
public class ArchiveIndexEntry
    implements Serializable
{
    public String           name;
    public FileAttributes   attributes;
    public long             lastModified;
    public byte[]           extra;
    // The number of bytes stored.
    public long             size;
}
