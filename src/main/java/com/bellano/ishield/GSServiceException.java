package com.bellano.ishield;

/**
 * Thrown by GSServiceManager when a service cannot be put into the installer or obtained.
 */
public class GSServiceException
    extends Exception
{
    public GSServiceException( String message )
    {
        super( message );
    }
}
