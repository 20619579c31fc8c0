package com.installshield.wizard.service.file;

import com.installshield.util.FileAttributes;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * Stand-in for the installer framework's file service, on a POSIX file system.
 */
public class FileService
{
    public FileAttributes getFileAttributes( String path )
        throws ServiceException
    {
        try {
            String permissions = PosixFilePermissions.toString( Files.getPosixFilePermissions( Paths.get( path ) ) );
            return new FileAttributes( new File( path ).isDirectory() ? FileAttributes.DIRECTORY : 0, permissions );
        }
        catch ( IOException ioex ) {
            throw new ServiceException( ServiceException.FAILED, ioex.toString() );
        }
    }

    public void setFileAttributes( String path, FileAttributes attributes )
        throws ServiceException
    {
        try {
            Files.setPosixFilePermissions( Paths.get( path ), PosixFilePermissions.fromString( attributes.getPermissions() ) );
        }
        catch ( IOException ioex ) {
            throw new ServiceException( ServiceException.FAILED, ioex.toString() );
        }
    }

    public void setFileModified( String path, long modified )
        throws ServiceException
    {
        if ( !new File( path ).setLastModified( modified ) ) {
            throw new ServiceException( ServiceException.FAILED, "Failed to set the time of " + path );
        }
    }

    public void moveFile( String source, String target, boolean overwrite )
        throws ServiceException
    {
        try {
            Files.move( Paths.get( source ), Paths.get( target ), overwrite ? new CopyOption[] { StandardCopyOption.REPLACE_EXISTING } : new CopyOption[0] );
        }
        catch ( IOException ioex ) {
            throw new ServiceException( ServiceException.FAILED, ioex.toString() );
        }
    }
}
