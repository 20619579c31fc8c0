package com.installshield.wizard.service;

/**
 * Stand-in for the installer framework's service failure, with its error code.
 */
public class ServiceException
    extends Exception
{
    // The code of every failure of the stand-in's services; 305 (not supported) is never given.
    public static final int FAILED = 1;

    private int errorCode;

    public ServiceException( int errorCode, String message )
    {
        super( message );
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
