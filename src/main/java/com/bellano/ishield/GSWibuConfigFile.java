/*
 * Reads a line-based configuration file into entries that each hold a source directory, a target
 * directory and a rights string. The constructor needs an existing file and parses it at once as
 * UTF-8; lines that do not give three values are printed to standard output and skipped. Callers
 * walk the entries through getEntries, and Entry.getUnixFileMode turns a nine-character rights
 * string into an octal mode string.
 */
package com.bellano.ishield;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class GSWibuConfigFile
{
    // The name of the config file.
    public static final String  NAME = "wibu.cfg";
    
    // The entries in the config file.
    private ArrayList   m_entries;

    public GSWibuConfigFile( File file )
    {
        super();
        
        m_entries = new ArrayList();

        // Only a null or missing file throws; a read error in parse just stops parsing and keeps
        // the entries read so far.
        if ( file == null || file.exists() == false ) 
        {
            throw new IllegalArgumentException( "Invalid config file." );
        }
        
        parse( file );
    }
    
    public int getEntryCount()
    {
        return m_entries.size();
    }
    public Iterator getEntries()
    {
        return m_entries.iterator();
    }
    
    private void parse( File file )
    {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader( new InputStreamReader( new FileInputStream( file ), "UTF-8" ), 8192 );
            String line = null;
            while ( (line = reader.readLine()) != null ) {
                // Values are the non-blank pieces between double quotes: the line "Src" "Tgt"
                // "rwxr-xr-x" gives Src, Tgt and rwxr-xr-x, and the spaces between them are
                // dropped; kept pieces are not trimmed.
                StringTokenizer st = new StringTokenizer( line, "\"" );
                String[] tokens = new String[3];
                int index = 0;
                while ( st.hasMoreTokens() == true ) {
                    String token = st.nextToken();
                    // Pieces after the third are ignored, so a line with four or more values is
                    // still accepted using its first three.
                    if ( token.trim().length() > 0 && index < tokens.length ) {
                        tokens[index++] = token;
                    }
                }
                
                if ( index == 3 ) {
                    m_entries.add( new Entry( tokens[0], tokens[1], tokens[2] ) );
                }
                else {
                    // Empty lines end up here too, since they give no pieces.
                    System.out.println( "Invalid config file line: '" + line + "'." );
                }
            }
        }
        catch ( IOException ioex ) {
        }
        finally {
            if ( reader != null ) {
                try {
                    reader.close();
                }
                catch ( IOException ioex ) {
                }
            }
        }
    }

    public static class Entry
    {
        // The source directory.
        private String  m_sourceDirectory;
        // The target directory.
        private String  m_targetDirectory;
        // The rights.
        private String  m_rights;

        /**
         * parse only passes non-blank pieces, so these checks matter only for other callers in the
         * package.
         */
        Entry( String sourceDirectory, String targetDirectory, String rights )
        {
            super();

            if ( sourceDirectory == null || sourceDirectory.length() == 0 ) 
            {
                throw new IllegalArgumentException( "Invalid source directory." );
            }
            if ( targetDirectory == null || targetDirectory.length() == 0 ) 
            {
                throw new IllegalArgumentException( "Invalid target directory." );
            }
            if ( rights == null || rights.length() == 0 ) 
            {
                throw new IllegalArgumentException( "Invalid rights." );
            }

            m_sourceDirectory = sourceDirectory;
            m_targetDirectory = targetDirectory;
            m_rights = rights;
        }
        
        public String getSourceDirectory()
        {
            return m_sourceDirectory;
        }
        public String getTargetDirectory()
        {
            return m_targetDirectory;
        }
        public String getRights()
        {
            return m_rights;
        }
        /**
         * Each position adds its bit when it holds the expected letter, and any other character
         * leaves that bit clear; rwxr-xr-x gives 256+128+64+32+8+4+1 = 493, returned as 755.
         */
        public String getUnixFileMode()
        {
            if ( m_rights.length() == 9 ) {
                int mode = 0;
                if ( m_rights.charAt( 0 ) == 'r' ) {
                    mode += 256;
                }
                if ( m_rights.charAt( 1 ) == 'w' ) {
                    mode += 128;
                }
                if ( m_rights.charAt( 2 ) == 'x' ) {
                    mode += 64;
                }
                if ( m_rights.charAt( 3 ) == 'r' ) {
                    mode += 32;
                }
                if ( m_rights.charAt( 4 ) == 'w' ) {
                    mode += 16;
                }
                if ( m_rights.charAt( 5 ) == 'x' ) {
                    mode += 8;
                }
                if ( m_rights.charAt( 6 ) == 'r' ) {
                    mode += 4;
                }
                if ( m_rights.charAt( 7 ) == 'w' ) {
                    mode += 2;
                }
                if ( m_rights.charAt( 8 ) == 'x' ) {
                    mode += 1;
                }
                
                // The result has no leading zero, unlike the 0700 fallback, and --------- gives 0.
                return Integer.toOctalString( mode );
            }
        
            // Any rights string that is not exactly nine characters long gets owner read, write
            // and execute only.
            return "0700";
        }
    }
}
