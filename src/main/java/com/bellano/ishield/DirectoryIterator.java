package com.bellano.ishield;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Iterates over every file and directory at any depth beneath a root directory, the root itself
 * left out. Each element is a File relative to the root; a directory comes before its contents.
 * A root that does not exist yields nothing.
 */
public class DirectoryIterator
    implements Iterator
{
    // The relative files, collected when the iterator is created.
    private Iterator    m_files;

    public DirectoryIterator( File root )
    {
        super();

        ArrayList files = new ArrayList();
        collect( root, null, files );
        m_files = files.iterator();
    }

    public boolean hasNext()
    {
        return m_files.hasNext();
    }
    public Object next()
    {
        return m_files.next();
    }
    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    private static void collect( File directory, File relativeDirectory, ArrayList files )
    {
        // list returns null for a missing root or a file, which ends the walk there.
        String[] names = directory.list();
        if ( names == null ) {
            return;
        }
        // Sorted so that the order does not depend on the file system.
        Arrays.sort( names );
        for ( int i = 0; i < names.length; i++ ) {
            File rf = relativeDirectory == null ? new File( names[i] ) : new File( relativeDirectory, names[i] );
            files.add( rf );
            File af = new File( directory, names[i] );
            if ( af.isDirectory() ) {
                collect( af, rf, files );
            }
        }
    }
}
