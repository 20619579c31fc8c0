package com.installshield.wizard;

import com.installshield.archive.index.ArchiveIndexAccessor;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.WizardServices;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Stand-in for the installer framework's bean: its id, its condition, and what the build host
 * (WizardBuilderSupport) and the installer (Wizard) give it.
 */
public class WizardBean
{
    private String              beanId = "";
    private WizardBeanCondition condition;
    // The build host while the bean is built, the installer while it runs.
    WizardBuilderSupport        support;
    Wizard                      wizard;

    public String getBeanId()
    {
        return beanId;
    }
    public void setBeanId( String beanId )
    {
        this.beanId = beanId;
    }
    public WizardBeanCondition getCondition()
    {
        return condition;
    }
    public void setCondition( WizardBeanCondition condition )
    {
        this.condition = condition;
        if ( condition != null ) {
            condition.bean = this;
        }
    }

    public void build( WizardBuilderSupport support )
    {
    }

    /**
     * Replaces each $A(NAME) with the Java system property NAME; one that is not set stays.
     */
    public String resolveString( String s )
    {
        int start = s.indexOf( "$A(" );
        int end = start < 0 ? -1 : s.indexOf( ')', start );
        if ( end < 0 ) {
            return s;
        }
        String value = System.getProperty( s.substring( start + 3, end ) );
        return s.substring( 0, start ) + (value == null ? s.substring( start, end + 1 ) : value) + resolveString( s.substring( end + 1 ) );
    }

    public void logEvent( Object source, String type, Object message )
    {
        if ( support != null ) {
            support.logEvent( source, type, message );
        }
        else {
            System.out.println( WizardBuilderSupport.format( source, type, message ) );
        }
    }

    public WizardServices getServices()
    {
        return support != null ? support.services : wizard != null ? wizard.services : null;
    }
    public Object getService( String name )
        throws ServiceException
    {
        if ( getServices() == null ) {
            throw new ServiceException( ServiceException.FAILED, "The bean runs in no installer." );
        }
        return getServices().getService( name );
    }

    public URL getResource( String name )
        throws IOException
    {
        // The resource is read from the resources folder of the installer folder that Wizard runs,
        // so this needs a running Wizard, while the framework's bean reads its resources from the
        // installer archive.
        return new File( new File( wizard.folder, WizardBuilderSupport.RESOURCES ), name ).toURL();
    }
    public URL getIndexedResource( int index )
        throws IOException
    {
        return new File( new File( wizard.folder, WizardBuilderSupport.INDEX ), String.valueOf( index ) ).toURL();
    }
    public ArchiveIndexAccessor getArchiveIndexAccessor()
        throws IOException
    {
        return new ArchiveIndexAccessor( new File( wizard.folder, WizardBuilderSupport.INDEX ) );
    }
}
