/*
 * Tests the helpers on their own: the depth-first order, the directory walk, a MacBinary II round
 * trip in a temporary folder, the caching in the service manager and the quoting in
 * execPrivileged.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bellano.ishield.services.GSMacAuthenticationService;
import com.bellano.ishield.services.GSMacBinaryService;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules that the beans rest on: the order of the uninstall scripts, the walk of the driver
 * tree, the MacBinary II format, the services.
 */
public class HelpersTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void comparatorPutsChildrenBeforeParents()
    {
        ArrayList files = new ArrayList( Arrays.asList( new File[] { new File( "a" ), new File( "a/b/c" ), new File( "b" ), new File( "a/b" ), new File( "a/c" ) } ) );
        Collections.sort( files, new DepthFirstDirectoryComparator() );
        // The depths are 2 for a/b/c, 1 for a/b and a/c, and 0 for a and b; paths of equal depth
        // fall back to path order.
        assertEquals( Arrays.asList( new File[] { new File( "a/b/c" ), new File( "a/b" ), new File( "a/c" ), new File( "a" ), new File( "b" ) } ), files );
    }

    @Test
    public void directoryIteratorGivesEveryFileBeneathTheRootRelativeToIt() throws IOException
    {
        WibuDriverTest.write( new File( temp.getRoot(), "a/b/c.txt" ), "c" );
        WibuDriverTest.write( new File( temp.getRoot(), "d.txt" ), "d" );
        ArrayList files = new ArrayList();
        for ( DirectoryIterator i = new DirectoryIterator( temp.getRoot() ); i.hasNext(); ) {
            files.add( i.next() );
        }
        // Names are sorted within each folder, and a folder comes before its contents; a missing
        // root lists null, so that iterator is empty.
        assertEquals( Arrays.asList( new File[] { new File( "a" ), new File( "a/b" ), new File( "a/b/c.txt" ), new File( "d.txt" ) } ), files );
        assertFalse( new DirectoryIterator( new File( temp.getRoot(), "none" ) ).hasNext() );
    }

    @Test
    public void macBinaryRoundTripGivesBackTheBytes() throws IOException
    {
        File file = new File( temp.getRoot(), "a.txt" );
        WibuDriverTest.write( file, "abc" );
        // A fixed date keeps the header, and so its CRC bytes, the same on each run.
        file.setLastModified( 0 );
        File encoded = new File( temp.getRoot(), "a.bin" );
        GSMacBinaryService service = new GSMacBinaryService();
        service.encodeFile( file, encoded );

        byte[] bytes = Files.readAllBytes( encoded.toPath() );
        // 128 header bytes, 3 data bytes and 125 zeros of padding; a fork of length zero adds
        // nothing.
        assertEquals( 256, bytes.length );
        // The length of the name a.txt.
        assertEquals( 5, bytes[1] );
        assertArrayEquals( new byte[] { 0, 0, 0, 3 }, Arrays.copyOfRange( bytes, 83, 87 ) );
        assertArrayEquals( new byte[] { (byte)129, (byte)129, (byte)0x91, (byte)0xcf }, Arrays.copyOfRange( bytes, 122, 126 ) );
        assertTrue( service.shouldDecodeFile( encoded ) );
        // Three bytes are shorter than a header.
        assertFalse( service.shouldDecodeFile( file ) );

        File decoded = new File( temp.getRoot(), "b.txt" );
        service.decodeFile( encoded, decoded );
        assertEquals( "abc", new String( Files.readAllBytes( decoded.toPath() ) ) );
        assertEquals( 3, service.getDecodedLength( file ) );
        assertFalse( service.shouldEncodeFile( file ) );

        RandomAccessFile raf = new RandomAccessFile( encoded, "rw" );
        // Changing the first letter of the name leaves the stored CRC stale.
        raf.seek( 2 );
        raf.write( 'b' );
        raf.close();
        assertFalse( service.shouldDecodeFile( encoded ) );
    }

    @Test
    public void serviceManagerGivesOneInstanceANameAndRefusesOthers() throws GSServiceException
    {
        GSServiceManager manager = GSServiceManager.getServiceManager();
        // Both calls name the same class, so the second call gets the cached instance; neither
        // overload uses bean or support, so null is accepted.
        assertSame( manager.getService( GSMacBinaryService.NAME, null ), manager.getService( GSMacBinaryService.class.getName(), null, null ) );
        try {
            manager.getService( "com.bellano.ishield.services.None", null );
            fail();
        }
        catch ( GSServiceException expected ) {
        }
    }

    @Test
    public void execPrivilegedQuotesEachWord() throws Exception
    {
        File file = new File( temp.getRoot(), "it's \"here\"" );
        // The quote marks in the file name and the backslash in the argument test both escaping
        // steps; sh takes the place of $0, so $1 and $2 are the last two words.
        new GSMacAuthenticationService().execPrivileged( new String[] { "/bin/sh", "-c", "echo \"$1\" > \"$2\"", "sh", "a \\ b", file.getPath() } );
        // execPrivileged does not wait for the command, so the test polls for up to five seconds.
        for ( int i = 0; i < 50 && file.length() == 0; i++ ) {
            Thread.sleep( 100 );
        }
        assertEquals( "a \\ b\n", new String( Files.readAllBytes( file.toPath() ) ) );
    }
}
