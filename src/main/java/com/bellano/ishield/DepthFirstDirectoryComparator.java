package com.bellano.ishield;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files so that a deeper path comes before a shallower one, so each child comes before its
 * parent. Paths of equal depth are ordered by their path names.
 */
public class DepthFirstDirectoryComparator
    implements Comparator
{
    public int compare( Object o1, Object o2 )
    {
        File f1 = (File)o1;
        File f2 = (File)o2;

        int d1 = getDepth( f1 );
        int d2 = getDepth( f2 );
        if ( d1 != d2 ) {
            return d1 > d2 ? -1 : 1;
        }
        return f1.getPath().compareTo( f2.getPath() );
    }

    private static int getDepth( File file )
    {
        int depth = 0;
        for ( File f = file.getParentFile(); f != null; f = f.getParentFile() ) {
            depth++;
        }
        return depth;
    }
}
