package com.bellano.ishield;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;
import java.util.HashMap;

/**
 * Puts the services of com.bellano.ishield.services into the installer at build time and gives
 * their instances, one per name, at build and run time. A service's name is its class name.
 */
public class GSServiceManager
{
    // The one service manager.
    private static final GSServiceManager   s_serviceManager = new GSServiceManager();

    // The service instances by name.
    private HashMap     m_services;

    private GSServiceManager()
    {
        super();

        m_services = new HashMap();
    }

    public static GSServiceManager getServiceManager()
    {
        return s_serviceManager;
    }

    /**
     * Puts the classes of the service manager itself into the installer.
     */
    public static void putClasses( WizardBuilderSupport support )
        throws IOException
    {
        support.putClass( "com.bellano.ishield.GSServiceManager" );
        support.putClass( "com.bellano.ishield.GSServiceException" );
    }

    /**
     * Puts the named service into the installer, so the bean can get it at run time.
     */
    public void putService( String name, WizardBean bean, WizardBuilderSupport support )
        throws GSServiceException, IOException
    {
        // Fails for a name that is no service before anything is put.
        getService( name, bean, support );
        support.putClass( name );
    }

    /**
     * Returns the named service at build time.
     */
    public Object getService( String name, WizardBean bean, WizardBuilderSupport support )
        throws GSServiceException
    {
        return getService( name, bean );
    }

    /**
     * Returns the named service at run time.
     */
    public synchronized Object getService( String name, WizardBean bean )
        throws GSServiceException
    {
        Object service = m_services.get( name );
        if ( service == null ) {
            try {
                service = Class.forName( name ).newInstance();
            }
            catch ( Exception ex ) {
                throw new GSServiceException( "No such service: " + name + " (" + ex + ")." );
            }
            m_services.put( name, service );
        }
        return service;
    }
}
