package com.bellano.ishield.services;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encodes files in the MacBinary II format, so that a file's resource fork survives the installer
 * archive, and decodes them again. An encoded file is a 128-byte header, then the data fork and
 * then the resource fork, each padded with zeros to a multiple of 128 bytes.
 */
public class GSMacBinaryService
{
    // The name of the service.
    public static final String  NAME = "com.bellano.ishield.services.GSMacBinaryService";

    // The size of the header, and the block size that the forks are padded to.
    private static final int    BLOCK_SIZE = 128;
    // MacBinary II, written both as the version of the file and as the version needed to read it.
    private static final int    VERSION = 129;
    // The seconds from 1904-01-01, where Mac dates start, to 1970-01-01.
    private static final long   MAC_EPOCH_OFFSET = 2082844800L;

    /**
     * Returns whether the file has a non-empty resource fork.
     */
    public boolean shouldEncodeFile( File file )
    {
        return getResourceFork( file ).length() > 0;
    }

    /**
     * Returns the length of the data fork and the resource fork of the file.
     */
    public long getDecodedLength( File file )
    {
        return file.length() + getResourceFork( file ).length();
    }

    public void encodeFile( File source, File target )
        throws IOException
    {
        File resourceFork = getResourceFork( source );
        long dataLength = source.length();
        long resourceLength = resourceFork.length();

        // The file type, the creator and the Finder flags can't be read from Java, so they stay
        // zero, as do the bytes 0, 74 and 82.
        byte[] header = new byte[BLOCK_SIZE];
        byte[] name = source.getName().getBytes( "x-MacRoman" );
        int nameLength = Math.min( name.length, 63 );
        header[1] = (byte)nameLength;
        System.arraycopy( name, 0, header, 2, nameLength );
        putInt( header, 83, dataLength );
        putInt( header, 87, resourceLength );
        // The creation date is not known either, so both dates are the modification date.
        long date = source.lastModified() / 1000 + MAC_EPOCH_OFFSET;
        putInt( header, 91, date );
        putInt( header, 95, date );
        header[122] = (byte)VERSION;
        header[123] = (byte)VERSION;
        putCrc( header );

        OutputStream os = new BufferedOutputStream( new FileOutputStream( target ), 65536 );
        try {
            os.write( header );
            copyFork( source, dataLength, os );
            if ( resourceLength > 0 ) {
                copyFork( resourceFork, resourceLength, os );
            }
            os.flush();
        }
        finally {
            os.close();
        }
    }

    /**
     * Returns whether the file starts with a valid MacBinary II header.
     */
    public boolean shouldDecodeFile( File file )
        throws IOException
    {
        if ( file.length() < BLOCK_SIZE ) {
            return false;
        }
        byte[] header = new byte[BLOCK_SIZE];
        DataInputStream is = new DataInputStream( new FileInputStream( file ) );
        try {
            is.readFully( header );
        }
        finally {
            is.close();
        }
        byte[] expected = (byte[])header.clone();
        putCrc( expected );
        return header[0] == 0 && header[1] >= 1 && header[1] <= 63 && header[74] == 0 && header[82] == 0
            && header[124] == expected[124] && header[125] == expected[125];
    }

    /**
     * Writes the data fork of the encoded source to target, and a non-empty resource fork to the
     * resource fork of target.
     */
    public void decodeFile( File source, File target )
        throws IOException
    {
        DataInputStream is = new DataInputStream( new BufferedInputStream( new FileInputStream( source ), 65536 ) );
        try {
            byte[] header = new byte[BLOCK_SIZE];
            is.readFully( header );
            long dataLength = getInt( header, 83 );
            long resourceLength = getInt( header, 87 );

            extractFork( is, dataLength, target );
            if ( resourceLength > 0 ) {
                is.skipBytes( getPadding( dataLength ) );
                extractFork( is, resourceLength, getResourceFork( target ) );
            }
        }
        finally {
            is.close();
        }
    }

    private static File getResourceFork( File file )
    {
        return new File( file, "..namedfork/rsrc" );
    }

    private static void copyFork( File fork, long length, OutputStream os )
        throws IOException
    {
        InputStream is = new BufferedInputStream( new FileInputStream( fork ), 65536 );
        try {
            copy( is, length, os );
        }
        finally {
            is.close();
        }
        os.write( new byte[getPadding( length )] );
    }

    private static void extractFork( InputStream is, long length, File target )
        throws IOException
    {
        OutputStream os = new BufferedOutputStream( new FileOutputStream( target ), 65536 );
        try {
            copy( is, length, os );
            os.flush();
        }
        finally {
            os.close();
        }
    }

    private static void copy( InputStream is, long length, OutputStream os )
        throws IOException
    {
        byte[] buffer = new byte[16384];
        while ( length > 0 ) {
            int read = is.read( buffer, 0, (int)Math.min( buffer.length, length ) );
            if ( read < 0 ) {
                throw new EOFException( "The fork ends before its length." );
            }
            os.write( buffer, 0, read );
            length -= read;
        }
    }

    private static int getPadding( long length )
    {
        return (int)((BLOCK_SIZE - length % BLOCK_SIZE) % BLOCK_SIZE);
    }

    private static void putInt( byte[] header, int offset, long value )
    {
        header[offset] = (byte)(value >> 24);
        header[offset + 1] = (byte)(value >> 16);
        header[offset + 2] = (byte)(value >> 8);
        header[offset + 3] = (byte)value;
    }

    private static long getInt( byte[] header, int offset )
    {
        return ((header[offset] & 0xffL) << 24) | ((header[offset + 1] & 0xff) << 16) | ((header[offset + 2] & 0xff) << 8) | (header[offset + 3] & 0xff);
    }

    /**
     * Puts the CRC-16 (CCITT polynomial 0x1021, start 0) of the bytes 0 to 123 into the bytes 124
     * and 125.
     */
    private static void putCrc( byte[] header )
    {
        int crc = 0;
        for ( int i = 0; i < 124; i++ ) {
            crc ^= (header[i] & 0xff) << 8;
            for ( int bit = 0; bit < 8; bit++ ) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xffff : (crc << 1) & 0xffff;
            }
        }
        header[124] = (byte)(crc >> 8);
        header[125] = (byte)crc;
    }
}
