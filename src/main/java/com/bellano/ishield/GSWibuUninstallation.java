/*
 * Removes installed Wibu driver files on macOS by generating a shell script when the installer is
 * built and running it with elevated rights at run time. At build time build checks that the
 * driver source directory and its wibu.cfg exist, bundles the config classes and the Mac
 * authentication service, and buildFiles turns each config entry into rm and rmdir commands. The
 * script is stored as a bean resource, and its temp copy is deleted once the archive is written.
 * At run time execute extracts the script to java.io.tmpdir, runs it through the authentication
 * service and polls for a .finished marker, which the script's last command creates by renaming
 * .started.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacAuthenticationService;
import com.installshield.archive.BuildEvent;
import com.installshield.archive.BuildListener;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class GSWibuUninstallation
    extends WizardAction
    implements BuildListener
{
    // The default extensions home directory.
    private static final String EXTENSIONS_HOME_DIRECTORY = "extensions" + File.separatorChar + "bellano";
    // The name of the wibu directory.
    private static final String WIBU_DIRECTORY = "Wibu";
    // The default suffix for symlinks.
    private static final String SLINK_SUFFIX = ".slink";
    // The name of the uninstallation script.
    private static final String UNINSTALL_SCRIPT = "wibuUninstall.sh";
    
    // The source location of the driver.
    private String              m_driverSourceLocation;
    // The list of temporary files to be cleaned up.
    private ArrayList           m_tempFiles;

    public GSWibuUninstallation()
    {
        super();

        m_tempFiles = new ArrayList();
        // The default is the extensions/bellano/Wibu folder under IS_HOME, resolved later through
        // resolveString; setDriverSourceLocation replaces it.
        m_driverSourceLocation = "$A(IS_HOME)" + File.separator + EXTENSIONS_HOME_DIRECTORY + File.separator + WIBU_DIRECTORY;
    }
    
    public String getDriverSourceLocation()
    {
        return m_driverSourceLocation;
    }
    public void setDriverSourceLocation( String driverSourceLocation )
    {
        m_driverSourceLocation = driverSourceLocation;
    }
    
    public void build( WizardBuilderSupport support )
    {
        super.build( support );

        if ( m_driverSourceLocation == null || m_driverSourceLocation.length() == 0 ) {
            support.logEvent( this, "err", "Driver source location property must be specified." );
            return;
        }
        // buildFiles resolves the same string again, so both steps work on one directory.
        File driverSourceDirectory = new File( resolveString( m_driverSourceLocation ) );
        if ( driverSourceDirectory.exists() == false || driverSourceDirectory.isDirectory() == false ) {
            support.logEvent( this, "err", "The specified driver source directory is not exist or not a directory." );
            return;
        }
        File file = new File( driverSourceDirectory, GSWibuConfigFile.NAME );
        if ( file.exists() == false || file.isFile() == false ) {
            support.logEvent( this, "err", "'" + GSWibuConfigFile.NAME + " config file was not found in the specified driver source directory." );
            return;
        }
        
        // Make sure the required classes are available during execution.
        try {
            support.putClass( GSWibuConfigFile.class.getName() );
            support.putClass( GSWibuConfigFile.Entry.class.getName() );

            GSServiceManager.putClasses( support );
            try {
                GSServiceManager.getServiceManager().putService( GSMacAuthenticationService.NAME, this, support );
            }
            catch ( GSServiceException gssex ) {
                logEvent( this, "err", gssex );
            }
            
            // An IOException from class registration skips script generation, but a failure to
            // register the authentication service is only logged and the script is still built.
            buildFiles( support );
        }
        catch ( IOException ioex ) {
            logEvent( this, "err", ioex );
        }
    }
    
    public void execute( WizardBeanEvent event )
    {
        // The script and both markers share one folder, matching the names the script's final mv
        // uses.
        File usFile = new File( getTempDirectory(), UNINSTALL_SCRIPT );
        File ssFile = new File( getTempDirectory(), ".started" );
        File sfFile = new File( getTempDirectory(), ".finished" );

        // A .finished left by an earlier run is removed first; otherwise the wait loop below would
        // end at once.
        if ( sfFile.exists() == true ) {
            sfFile.delete();
        }
        // .started must exist for the script's final mv to produce .finished; if creating it fails
        // the error is ignored and the wait then runs its full timeout.
        if ( ssFile.exists() == false ) {
            try {
                ssFile.createNewFile();
            }
            catch ( IOException ioex ) {
            }
        }
        
        try {
            // The resource name is the one buildFiles registered; an extraction failure is logged
            // and execution goes on.
            extract( getResource( getBeanId() + "/" + UNINSTALL_SCRIPT ).openStream(), usFile );
        }
        catch ( IOException ioex ) {
            logEvent( this, "err", ioex );
        }
        
        GSMacAuthenticationService maService = null;
        try {
            maService = (GSMacAuthenticationService)GSServiceManager.getServiceManager().getService( GSMacAuthenticationService.NAME, this ); 
        }
        catch ( GSServiceException gssex ) {
            logEvent( this, "err", gssex );
        }
        // Without the service the script is never run and the loop below waits the full timeout.
        if ( maService != null ) {
            maService.execPrivileged( new String[] { "/bin/sh", usFile.getAbsolutePath() } );
        }
        // Wait until the script signals completion or the timeout expires.
        long timestamp = System.currentTimeMillis();
        // 15000 ms polled every 500 ms gives about 30 checks; the loop ends early as soon as
        // .finished appears, and nothing else about the script's outcome is checked.
        long timeout = 15000;
        while ( sfFile.exists() == false && (timestamp + timeout >= System.currentTimeMillis()) ) {
            try {
                Thread.sleep( 500 );
            }
            catch ( InterruptedException iex ) {
            }
        }

        // The extracted script and the .finished marker are removed so a later run starts without
        // stale files; .started is not listed because the script renames it.
        m_tempFiles.add( usFile );
        m_tempFiles.add( sfFile );
        deleteTempFiles();
    }
    
    // BuildListener methods
    public void buildFinished( BuildEvent event )
    {
    }
    public void buildStarted( BuildEvent event )
    {
    }
    /**
     * The script file handed to putResource is deleted only here, after the archive has been
     * written; the listener unregisters itself because buildFiles adds it again on every build.
     */
    public void writeFinished( BuildEvent event )
    {
        event.getSupport().removeBuildListener( this );

        deleteTempFiles();
    }
    public void writeStarting( BuildEvent event )
    {
    }
    
    private void buildFiles( WizardBuilderSupport support )
        throws IOException
    {
        // Registering first means writeFinished will later remove the temp script created below.
        support.addBuildListener( this );
        
        // Clearing drops entries left from an earlier build on this instance.
        m_tempFiles.clear();

        File driverDirectory = new File( resolveString( m_driverSourceLocation ) );
        File cfgFile = new File( driverDirectory, GSWibuConfigFile.NAME );
        
        String us = createUninstallScript( driverDirectory, cfgFile );
        
        // This temp copy exists on the build machine only; its name does not matter because the
        // resource is stored under the fixed name that execute extracts.
        File usFile = File.createTempFile( "uninst", ".sh" );
        File ssFile = new File( getTempDirectory(), ".started" );
        File sfFile = new File( getTempDirectory(), ".finished" );
        StringBuffer sb = new StringBuffer();
        sb.append( us );
        // The markers are named by the script's own folder, the run time java.io.tmpdir that
        // execute extracts it to, not by a path of the building machine.
        sb.append( "mv " );
        sb.append( '"' );
        sb.append( "$(dirname \"$0\")/" + ssFile.getName() );
        sb.append( '"' );
        sb.append( " " );
        sb.append( '"' );
        sb.append( "$(dirname \"$0\")/" + sfFile.getName() );
        sb.append( '"' );
        sb.append( ";" );
        sb.append( '\n' );
        // The last line renames .started to .finished, the completion signal execute polls for.
        saveScript( usFile, sb.toString() );
        support.putResource( usFile.toURL(), getBeanId() + "/" + UNINSTALL_SCRIPT );

        m_tempFiles.add( usFile );
    }
    
    private String createUninstallScript( File driverDirectory, File cfgFile )
    {
        StringBuffer script = new StringBuffer();

        // The config file is parsed on the build machine, so every target path in the script is
        // fixed at build time.
        Iterator entries = new GSWibuConfigFile( cfgFile ).getEntries();
        while ( entries.hasNext() ) {
            GSWibuConfigFile.Entry entry = (GSWibuConfigFile.Entry)entries.next();
            
            // Collect the relative paths of the absolute files.
            ArrayList list = new ArrayList();
            // Each path the iterator yields is joined onto the entry's source directory below, so
            // it is used relative to that directory and reused under the target directory.
            DirectoryIterator di = new DirectoryIterator( new File( driverDirectory, entry.getSourceDirectory() ) );
            while ( true == di.hasNext() ) {
                list.add( di.next() );
            }
            
            ArrayList directories = new ArrayList();
            ArrayList files = new ArrayList();
            ArrayList links = new ArrayList();
            
            Iterator i = list.iterator();
            while ( i.hasNext() ) {
                File rf = (File)i.next();
                // af is the file on the build machine and decides the category; rf alone is
                // reapplied to the target directory when writing commands.
                File af = new File( driverDirectory, new File( entry.getSourceDirectory(), rf.getPath() ).getPath() );
                if ( af.isDirectory() ) {
                    directories.add( rf );
                }
                else {
                    // Files ending in .slink, matched without regard to case, stand for links at
                    // the target and are removed under their name without the suffix.
                    if (rf.getName().toLowerCase().endsWith( SLINK_SUFFIX )) {
                        links.add(rf);
                    }
                    else {
                        files.add(rf);
                    }
                }
            }
            
            i = files.iterator();
            while ( i.hasNext() ) {
                File rf = (File) i.next();
                // getAbsolutePath resolves a relative target directory against the build machine's
                // working directory.
                File tf = new File( entry.getTargetDirectory(), rf.getPath() );
                
                script.append( "rm -f " );
                script.append( '"' );
                script.append( tf.getAbsolutePath() );
                script.append( '"' );
                script.append( ";" );
                script.append( '\n' );
            }
            
            i = links.iterator();
            while ( i.hasNext() ) {
                File rf = (File) i.next();
                File tf = new File( entry.getTargetDirectory(), rf.getPath() );
                // The suffix is cut by length, so for target /Library/X and rf lib/a.dylib.slink
                // the command removes /Library/X/lib/a.dylib.
                tf = new File(tf.getParentFile(), tf.getName().substring( 0, tf.getName().length() - SLINK_SUFFIX.length() ) );
                
                script.append( "rm -f " );
                script.append( '"' );
                script.append( tf.getAbsolutePath() );
                script.append( '"' );
                script.append( ";" );
                script.append( '\n' );
            }
            
            // rmdir only removes empty directories, so once files and links are gone each
            // directory must come after everything nested in it; the list is sorted with
            // DepthFirstDirectoryComparator for that.
            Collections.sort( directories, new DepthFirstDirectoryComparator() );

            i = directories.iterator();
            while ( i.hasNext() ) {
                File rf = (File) i.next();
                File tf = new File( entry.getTargetDirectory(), rf.getPath() );
                
                // The -d test skips directories that are already gone, and a directory still
                // holding other files stays because rmdir fails on it.
                script.append( "if [ -d " );
                script.append( '"' );
                script.append( tf.getAbsolutePath() );
                script.append( '"' );
                script.append( " ] ; then" );
                script.append( '\n' );

                script.append( "rmdir " );
                script.append( '"' );
                script.append( tf.getAbsolutePath() );
                script.append( '"' );
                script.append( '\n' );

                script.append( "fi;" );
                script.append( '\n' );
            }
        }
        
        // Commands of all entries follow config order; an empty config gives an empty string,
        // leaving only the marker rename in the final script.
        return script.toString();
    }
    
    private void extract( InputStream is, File target )
        throws IOException
    {
        OutputStream os = null;
        try {
            // Copies in 16 KB chunks until read reports end of stream; both streams are closed
            // even on failure with close errors ignored, so the caller's stream is consumed and
            // closed here.
            byte[] buffer = new byte[16384];
            
            os = new BufferedOutputStream( new FileOutputStream( target ), 65536 );
            int read = 0;
            while ( (read = is.read( buffer )) > 0 ) {
                os.write( buffer, 0, read );
            }
            
            os.flush();
        }
        finally {
            if ( os != null ) {
                try {
                    os.close();
                }
                catch ( IOException ioex ) {
                }
            }
            if ( is != null ) {
                try {
                    is.close();
                }
                catch ( IOException ioex ) {
                }
            }
        }
    }

    private void deleteTempFiles()
    {
        // Plain files are deleted and dropped from the list first; whatever remains, such as
        // directories or files already missing, is then deleted in the order given by
        // DepthFirstDirectoryComparator.
        Iterator i = m_tempFiles.iterator();
        while ( i.hasNext() ) {
            File f = (File)i.next();
            if ( f.isFile() ) {
                f.delete();

                i.remove();
            }
        }
        
        ArrayList directories = new ArrayList();
        
        i = m_tempFiles.iterator();
        while ( i.hasNext() ) {
            directories.add( i.next() );
        }

        Collections.sort( directories, new DepthFirstDirectoryComparator() );
        
        i = directories.iterator();
        while ( i.hasNext() ) {
            File f = (File)i.next();
            
            f.delete();
        }

        // The list ends up empty whether or not each delete succeeded.
        m_tempFiles.clear();
    }

    private static File getTempDirectory()
    {
        // Read at call time, so buildFiles gets the build machine's temp folder and execute gets
        // the target machine's.
        return new File( System.getProperty( "java.io.tmpdir" ) );
    }
    
    private static void saveScript( File target, String script )
        throws IOException
    {
        BufferedWriter writer = null;
        try {
            // Written as UTF-8, so non-ASCII paths from the config reach the shell as UTF-8 bytes.
            writer = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( target ), "UTF-8" ), 8192 );
            writer.write( script );
            writer.flush();
        }
        finally {
            if ( writer != null ) {
                try {
                    writer.close();
                }
                catch ( IOException ioex ) {
                }
            }
        }
    }
}
