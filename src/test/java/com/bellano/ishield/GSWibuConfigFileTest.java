/*
 * Checks how GSWibuConfigFile reads wibu.cfg: a line with three quoted values makes an entry, and
 * nine-letter rights become an octal mode.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading wibu.cfg.
 */
public class GSWibuConfigFileTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void readsThreeQuotedValuesALineAndSkipsShorterLines() throws IOException
    {
        File file = new File( temp.getRoot(), GSWibuConfigFile.NAME );
        // Of these four lines, the line with two values and the empty line are expected to be
        // skipped, which leaves two entries.
        WibuDriverTest.write( file, "\"Lib\" \"/Library/Wibu\" \"rwxr-x---\"\n\"Short\" \"/x\"\n\n\"Ext\" \"/Ext\" \"rw\"\n" );
        GSWibuConfigFile config = new GSWibuConfigFile( file );

        assertEquals( 2, config.getEntryCount() );
        GSWibuConfigFile.Entry entry = (GSWibuConfigFile.Entry)config.getEntries().next();
        assertEquals( "Lib", entry.getSourceDirectory() );
        assertEquals( "/Library/Wibu", entry.getTargetDirectory() );
        // The rights rwx, r-x and --- give 7, 5 and 0, so the mode is 750.
        assertEquals( "750", entry.getUnixFileMode() );
    }

    @Test
    public void rightsOtherThanNineLettersGive0700()
    {
        // Two letters give the fallback, which keeps its leading zero, unlike the 644 that nine
        // letters give.
        assertEquals( "0700", new GSWibuConfigFile.Entry( "a", "b", "rw" ).getUnixFileMode() );
        assertEquals( "644", new GSWibuConfigFile.Entry( "a", "b", "rw-r--r--" ).getUnixFileMode() );
    }

    @Test( expected = IllegalArgumentException.class )
    public void refusesAMissingFile()
    {
        new GSWibuConfigFile( new File( temp.getRoot(), "none.cfg" ) );
    }
}
