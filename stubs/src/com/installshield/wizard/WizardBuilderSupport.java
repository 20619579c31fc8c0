package com.installshield.wizard;

import com.installshield.archive.BuildEvent;
import com.installshield.archive.BuildListener;
import com.installshield.archive.index.ArchiveIndexAccessor;
import com.installshield.archive.index.ArchiveIndexEntry;
import com.installshield.util.FileAttributes;
import com.installshield.wizard.service.WizardServices;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the installer framework's build host. Its command builds an installer, a folder,
 * from an installer project, a java.beans XML file of beans:
 *
 *     java com.installshield.wizard.WizardBuilderSupport project.xml output-folder
 *
 * Resources go into output-folder/resources/, indexed entries into output-folder/index/ (the
 * entry n as the file n, the entries' data as the file index.ser), the beans with the properties
 * they hold after the build into output-folder/beans.xml. The command fails when a bean logs an
 * error.
 */
public class WizardBuilderSupport
{
    public static final String  RESOURCES = "resources";
    public static final String  INDEX = "index";
    public static final String  BEANS = "beans.xml";

    WizardServices      services = new WizardServices( null );
    private File        output;
    private ArrayList   listeners = new ArrayList();
    private ArrayList   entries = new ArrayList();
    private ArrayList   requiredServices = new ArrayList();
    private ArrayList   errors = new ArrayList();

    public WizardBuilderSupport( File output )
    {
        this.output = output;
    }

    public static void main( String[] args )
        throws IOException
    {
        if ( args.length != 2 ) {
            System.err.println( "usage: WizardBuilderSupport project.xml output-folder" );
            System.exit( 2 );
        }
        WizardBuilderSupport support = new WizardBuilderSupport( new File( args[1] ) );
        support.build( readBeans( new File( args[0] ) ) );
        System.exit( support.getErrors().isEmpty() ? 0 : 1 );
    }

    public void build( List beans )
        throws IOException
    {
        new File( output, INDEX ).mkdirs();
        fire( 0 );
        for ( Iterator i = beans.iterator(); i.hasNext(); ) {
            WizardBean bean = (WizardBean)i.next();
            bean.support = this;
            bean.build( this );
            if ( bean.getCondition() != null ) {
                bean.getCondition().build( this );
            }
        }
        fire( 1 );
        ObjectOutputStream index = new ObjectOutputStream( new FileOutputStream( new File( new File( output, INDEX ), ArchiveIndexAccessor.FILE ) ) );
        index.writeObject( entries );
        index.close();
        XMLEncoder encoder = new XMLEncoder( new FileOutputStream( new File( output, BEANS ) ) );
        for ( Iterator i = beans.iterator(); i.hasNext(); ) {
            encoder.writeObject( i.next() );
        }
        encoder.close();
        fire( 2 );
        fire( 3 );
        for ( Iterator i = beans.iterator(); i.hasNext(); ) {
            ((WizardBean)i.next()).support = null;
        }
    }

    public static List readBeans( File file )
        throws IOException
    {
        ArrayList beans = new ArrayList();
        XMLDecoder decoder = new XMLDecoder( new BufferedInputStream( new FileInputStream( file ) ) );
        try {
            while ( true ) {
                beans.add( decoder.readObject() );
            }
        }
        catch ( ArrayIndexOutOfBoundsException end ) {
            decoder.close();
        }
        return beans;
    }

    public List getErrors()
    {
        return errors;
    }
    public List getRequiredServices()
    {
        return requiredServices;
    }

    public void logEvent( Object source, String type, Object message )
    {
        String line = format( source, type, message );
        System.out.println( line );
        if ( "err".equals( type ) ) {
            errors.add( line );
        }
    }

    static String format( Object source, String type, Object message )
    {
        String id = source instanceof WizardBean ? ((WizardBean)source).getBeanId() : String.valueOf( source );
        return type + ": " + id + ": " + message;
    }

    /**
     * Checks that the class loads, as the installer would need it.
     */
    public void putClass( String name )
        throws IOException
    {
        try {
            Class.forName( name );
        }
        catch ( ClassNotFoundException ex ) {
            throw new IOException( "Class not found: " + name );
        }
    }

    public void putRequiredService( String name )
    {
        requiredServices.add( name );
    }

    public void putResource( URL url, String name )
        throws IOException
    {
        // The resource is written as a plain file into the output folder, where the framework's
        // build host puts it into the installer archive.
        copy( url, new File( new File( output, RESOURCES ), name ) );
    }

    /**
     * Copies the file into the index as the next entry. The stand-in stores every entry the same
     * way, whatever the method.
     */
    public ArchiveIndexEntry putIndexedResource( URL url, int method, String name, FileAttributes attributes, long lastModified, byte[] extra )
        throws IOException
    {
        ArchiveIndexEntry entry = new ArchiveIndexEntry();
        entry.name = name;
        entry.attributes = attributes;
        entry.lastModified = lastModified;
        entry.extra = extra;
        entry.size = copy( url, new File( new File( output, INDEX ), String.valueOf( entries.size() ) ) );
        entries.add( entry );
        return entry;
    }

    public int getCurrentArchiveIndexOffset()
    {
        return entries.size();
    }

    /**
     * This is always false here, so no build is ever canceled, while the framework's build host
     * reports whether the user canceled the build.
     */
    public boolean isBuildCanceled()
    {
        return false;
    }

    public void addBuildListener( BuildListener listener )
    {
        listeners.add( listener );
    }
    public void removeBuildListener( BuildListener listener )
    {
        listeners.remove( listener );
    }

    // Calls buildStarted (0), writeStarting (1), writeFinished (2) or buildFinished (3) on a copy
    // of the listeners, since they remove themselves while being called.
    private void fire( int kind )
    {
        BuildEvent event = new BuildEvent( this );
        for ( Iterator i = new ArrayList( listeners ).iterator(); i.hasNext(); ) {
            BuildListener listener = (BuildListener)i.next();
            if ( kind == 0 ) {
                listener.buildStarted( event );
            }
            else if ( kind == 1 ) {
                listener.writeStarting( event );
            }
            else if ( kind == 2 ) {
                listener.writeFinished( event );
            }
            else {
                listener.buildFinished( event );
            }
        }
    }

    private static long copy( URL url, File target )
        throws IOException
    {
        target.getParentFile().mkdirs();
        InputStream is = url.openStream();
        OutputStream os = new BufferedOutputStream( new FileOutputStream( target ) );
        long size = 0;
        try {
            byte[] buffer = new byte[16384];
            int read;
            while ( (read = is.read( buffer )) > 0 ) {
                os.write( buffer, 0, read );
                size += read;
            }
        }
        finally {
            os.close();
            is.close();
        }
        return size;
    }
}
