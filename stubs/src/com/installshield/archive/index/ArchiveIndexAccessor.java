package com.installshield.archive.index;

import com.installshield.util.FileAttributes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

/**
 * Stand-in for the installer framework's reader of the indexed entries, from the index folder
 * that WizardBuilderSupport writes.
 */
public class ArchiveIndexAccessor
{
    // The file in the index folder that holds the entries' data.
    public static final String  FILE = "index.ser";

    private List    entries;

    public ArchiveIndexAccessor( File indexFolder )
        throws IOException
    {
        ObjectInputStream is = new ObjectInputStream( new FileInputStream( new File( indexFolder, FILE ) ) );
        try {
            entries = (List)is.readObject();
        }
        catch ( ClassNotFoundException ex ) {
            throw new IOException( ex.toString() );
        }
        finally {
            is.close();
        }
    }

    public String getFileName( int index )
    {
        return getEntry( index ).name;
    }
    public FileAttributes getAttributes( int index )
    {
        return getEntry( index ).attributes;
    }
    public long getLastModified( int index )
    {
        return getEntry( index ).lastModified;
    }
    public byte[] getExtra( int index )
    {
        return getEntry( index ).extra;
    }

    private ArchiveIndexEntry getEntry( int index )
    {
        return (ArchiveIndexEntry)entries.get( index );
    }
}
