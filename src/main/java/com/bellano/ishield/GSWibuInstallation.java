/*
 * Packages driver files into the installer at build time and installs them on the target machine
 * at run time. During build, the config file and the copy tool are stored as bean resources, each
 * file under the config's source directories becomes an indexed archive entry, and the archive
 * index range and byte total are recorded in fields. During execute, those indexed entries are
 * extracted into a temporary work directory, and a shell script is generated that first removes
 * previously installed targets and then creates directories, copies files, sets modes and makes
 * symbolic links. The script runs through the privileged authentication service, completion is
 * detected through a marker file, and every temporary path recorded in m_tempFiles is deleted
 * afterwards.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacAuthenticationService;
import com.bellano.ishield.services.GSMacBinaryService;
import com.bellano.util.OS;
import com.installshield.archive.BuildEvent;
import com.installshield.archive.BuildListener;
import com.installshield.archive.index.ArchiveIndexAccessor;
import com.installshield.archive.index.ArchiveIndexEntry;
import com.installshield.util.FileAttributes;
import com.installshield.util.FileUtils;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * The GSWibuInstallation class defines an action that installs the Wibu driver
 * on Mac OSX.
 * 
 * The action expects the source directory of the driver files as an action
 * property that must be specified. The wibu.cfg config file must be exist in the
 * driver source directory that must contain valid driver directory locations
 * where the driver files must be installed.
 * 
 * The action checks the source directory wibu.cfg config file to determine what
 * files will have to be installed, then extracts the driver files and performs
 * the installation on the Wibu driver specified by the driver source directory
 * action property.
 */
public class GSWibuInstallation extends WizardAction implements BuildListener {


// -----------------------------------------------------------------------------
// Constants
// -----------------------------------------------------------------------------

    private static final String EXTENSIONS_HOME_DIRECTORY = "extensions" + File.separatorChar + "bellano";

    /**
     * Subdirectory name used both at the end of the default source location and for the extraction
     * directory inside the work directory.
     */
    private static final String WIBU_DIRECTORY = "Wibu";

    /**
     * File name of the copy tool. It is read from the driver source directory, stored as a bean
     * resource, and the install script calls it once for each regular file.
     */
    private static final String CPMAC_TOOL = "CpMac";

    /**
     * A file whose name ends with this suffix (matched case-insensitively) is not copied. Its
     * first line is used as a symbolic link target, and the link is named after the file minus the
     * suffix.
     */
    private static final String SLINK_SUFFIX = ".slink";

    private static final byte EXTRA_FILEFLAG_INDEX = 0x00;
    /**
     * One-byte extra data stored with an indexed entry on Mac builds when the file was archived
     * unchanged.
     */
    private static final byte EXTRA_FILEFLAG_NORMAL = 0x01;
    /**
     * Marks an indexed entry whose stored bytes are MacBinary encoded. At extraction,
     * isMacBinaryFileExtra checks this flag before decoding.
     */
    private static final byte EXTRA_FILEFLAG_MACBINARYENCODED = 0x02;


// -----------------------------------------------------------------------------
// Member variables
// -----------------------------------------------------------------------------

    private String m_driverSourceLocation;

    /**
     * First archive index of the driver entries, inclusive; -1 means unset. buildFiles sets it
     * from the builder's offset before any entry is added.
     */
    private int m_archiveIndexRangeStart = -1;

    /**
     * Archive index just past the last driver entry, so extractDriverFiles walks the half-open
     * range start to end-1.
     */
    private int m_archiveIndexRangeEnd = -1;

    /**
     * Sum of the extracted sizes. On Mac builds it counts the decoded length of each original
     * file, otherwise the size reported by the archive entry.
     */
    private long m_totalBytes;

    /**
     * Files and directories that this action created and must remove later. deleteTempFiles
     * deletes the files first, then the remaining paths, and empties the list.
     */
    private ArrayList m_tempFiles = new ArrayList();

    /**
     * Created lazily by getWorkDirectory and reset to null by deleteTempFiles, so the next run
     * gets a fresh directory.
     */
    private File m_workDirectory;


// -----------------------------------------------------------------------------
// Constructors & finalizers
// -----------------------------------------------------------------------------

    /**
     * Creates and initializes a new GSWibuInstallation object.
     */

    public GSWibuInstallation ()
    {
        // Default source location: the variable-prefixed home, then the extensions directory, then
        // WIBU_DIRECTORY. build passes it through resolveString before using it as a path.
        m_driverSourceLocation = "$A(IS_HOME)" + File.separator + EXTENSIONS_HOME_DIRECTORY + File.separator + WIBU_DIRECTORY;
    }


// -----------------------------------------------------------------------------
// Property accessors
// -----------------------------------------------------------------------------

    /**
     * Returns the location of the driver source directory. The source directory
     * location may contain invalid character, variables that need to be resolved
     * using @link{GSWibuInstallation#resolveString()} at runtime.
     * 
     * @return  The location of the driver source directory.
     */

    public String getDriverSourceLocation ()
    {
        return m_driverSourceLocation;
    }

    /**
     * Sets the location of the driver source directory. The source directory
     * location may contain invalid character, variables that need to be resolved
     * using @link{GSWibuInstallation#resolveString()} at runtime.
     * 
     * @param   driverSourceLocation        The driver source directory location.
     */

    public void setDriverSourceLocation ( String driverSourceLocation )
    {
        m_driverSourceLocation = driverSourceLocation;
    }



    /**
     * Returns the driver archive index range in the form start:end.
     * 
     * @return  The driver archive index range.
     */

    public String getArchiveIndexRange ()
    {
        // Returns null if either bound is unset or the bounds are reversed. For example, 5:3 gives
        // null, while 4:4 gives "4:4", which extractDriverFiles treats as an empty range.
        if ( m_archiveIndexRangeStart == -1 || m_archiveIndexRangeEnd == -1 || m_archiveIndexRangeStart > m_archiveIndexRangeEnd ) {
            return null;
        }
        return m_archiveIndexRangeStart + ":" + m_archiveIndexRangeEnd;
    }

    /**
     * Sets the driver archive index range. If the specified range definition is invalid,
     * then restores the driver archive index range to -1:-1.
     * 
     * @param   archiveIndexRange           The driver archive index range in the form start:end.
     */

    public void setArchiveIndexRange ( String archiveIndexRange )
    {
        // Both bounds are cleared first, so any rejected input leaves the range unset.
        m_archiveIndexRangeStart = -1;
        m_archiveIndexRangeEnd = -1;
        if ( archiveIndexRange != null && archiveIndexRange.length () > 0 ) {
            StringTokenizer st = new StringTokenizer ( archiveIndexRange, ":" );
            // StringTokenizer merges adjacent delimiters. So "3::7" still yields two tokens and is
            // accepted, while ":7" yields one token and is ignored.
            if ( st.countTokens () == 2 ) {
                try {
                    // If the first number parses and the second does not, start keeps its value
                    // while end stays -1. getArchiveIndexRange still reports null in that case.
                    m_archiveIndexRangeStart = Integer.parseInt ( st.nextToken () );
                    m_archiveIndexRangeEnd = Integer.parseInt ( st.nextToken () );
                } catch ( NumberFormatException nfex ) {
                    /* ignore */;
                }
            }
        }
    }

    /**
     * Returns the total number of bytes that is to be extracted from the driver files.
     * 
     * @return  The total number of bytes that is to be extracted from the driver files.
     */

    public long getTotalBytes ()
    {
        return m_totalBytes;
    }

    /**
     * Sets the total number of bytes that is to be extracted from the driver files.
     * 
     * @param totalBytes    The total number of bytes that is to be extracted from the driver files.
     */

    public void setTotalBytes ( long totalBytes )
    {
        m_totalBytes = totalBytes;
    }


// -----------------------------------------------------------------------------
// Public methods
// -----------------------------------------------------------------------------

    /**
     * Adds the driver files to the archive, verifies the existence of the driver source directory location and
     * the wibu.cfg config file inside the driver source directory location, then ads all the files that are
     * to be installed based on the definitions in the wibu.cfg config file to the resource archive.
     * 
     * @param   support                     The <code>WizardBuilderSupport</code> object to use when performing
     *                                      the build operation.
     */

    public void build ( WizardBuilderSupport support )
    {
        // The base class build runs first. Every validation failure below only logs an error and
        // returns, so no resources get added.
        super.build ( support );

        if ( m_driverSourceLocation == null || m_driverSourceLocation.length () == 0 ) {
            support.logEvent ( this, "err", "Driver source location property must be specified." );
            return;
        }

        // Variables in the configured location are expanded before it is treated as a filesystem
        // path.
        File driverSourceDirectory = new File ( resolveString ( m_driverSourceLocation ) );

        if ( !driverSourceDirectory.exists () || !driverSourceDirectory.isDirectory () ) {
            support.logEvent ( this, "err", "The specified driver source directory is not exist or not a directory." );
            return;
        }

        File file = new File ( driverSourceDirectory, "wibu.cfg" );
        if ( !file.exists () || !file.isFile () ) {
            support.logEvent ( this, "err", "'wibu.cfg config file was not found in the specified driver source directory." );
            return;
        }

        try {
            // Registers the helper classes with the builder so they are available when execute
            // runs.
            support.putClass ( OS.class.getName () );
            support.putClass ( DepthFirstDirectoryComparator.class.getName () );
            support.putClass ( DirectoryIterator.class.getName () );
            support.putClass ( GSWibuConfigFile.class.getName () );
            support.putClass ( GSWibuConfigFile.Entry.class.getName () );

            GSServiceManager.putClasses ( support );

            try {
                // Registers both services so that execute and extractFileImplMac can look them up
                // at run time. A failure is logged, but the files are still built.
                GSServiceManager.getServiceManager ().putService ( GSMacAuthenticationService.NAME, this, support );
                GSServiceManager.getServiceManager ().putService ( GSMacBinaryService.NAME, this, support );
            } catch ( GSServiceException gssex ) {
                logEvent ( this, "err", gssex );
            }

            // Adds the resources and archive entries and records the index range and byte total.
            buildFiles ( support );

        } catch ( IOException ioex ) {
            // An IOException from class registration or file building is logged here instead of
            // being propagated to the builder.
            logEvent ( this, "err", ioex );
        }
    }

    /**
     * Performs the installation on the Wibu driver extracted from the driver source directory.
     * 
     * @param   event                       The <code>WizardBeanEvent</code> that caused the method to be called.
     */

    public void execute ( WizardBeanEvent event )
    {
        try {

            // The driver tree is extracted first. The config file and tool then go into the same
            // WIBU_DIRECTORY folder, and the first call creates the shared work directory.
            File driverDirectory = extractDriverFiles ();
            File cfgFile = extractConfigFile ();
            File cpTool = extractCpTool ();

            // Both scripts are generated by walking the extracted tree, so they list exactly the
            // files that were just extracted.
            String installScript = createInstallScript ( driverDirectory, cfgFile, cpTool );
            String uninstallScript = createUninstallScript ( driverDirectory, cfgFile );

            // The script and both marker files live in the work directory. The script's last
            // command renames .started to .finished, which is how completion is detected here.
            File isFile = new File ( getWorkDirectory (), "wibuInstall.sh" );
            File ssFile = new File ( getWorkDirectory (), ".started" );
            File sfFile = new File ( getWorkDirectory (), ".finished" );

            // A failure to create the start marker is ignored. The final mv then has nothing to
            // rename, and the wait below runs until its timeout.
            if ( !ssFile.exists () ) {
                try {
                    ssFile.createNewFile ();
                } catch ( IOException ioex ) {
                    /* ignore */;
                }
            }
            // A stale finish marker is removed so that the wait loop cannot end before the new
            // script has run.
            if ( sfFile.exists () ) {
                sfFile.delete ();
            }

            // Uninstall commands come before install commands, so existing targets and links are
            // removed and then recreated. Without this, a second ln -s over an existing link would
            // fail.
            StringBuffer sb = new StringBuffer ();
            sb.append ( uninstallScript );
            sb.append ( installScript );
            // Appends a line of the form mv "<work>/.started" "<work>/.finished"; so the script
            // signals that it finished.
            sb.append ( "mv " ).append ( '"' ).append ( ssFile.getAbsolutePath () ).append ( '"' ).append ( " " ).append ( '"' ).append ( sfFile.getAbsoluteFile () ).append ( '"' ).append ( ";" ).append ( "\n" );
            saveScript ( isFile, sb.toString () );

            GSMacAuthenticationService maService = null;
            try {
                maService = (GSMacAuthenticationService) GSServiceManager.getServiceManager ().getService ( GSMacAuthenticationService.NAME, this );
            } catch ( GSServiceException gssex ) {
                logEvent ( this, "err", gssex );
            }

            // If the service lookup failed, the script is never started, and the loop below waits
            // the full timeout.
            if ( maService != null ) {
                maService.execPrivileged ( new String[] { "/bin/sh", isFile.getAbsolutePath () } );
            }

            /*
             * Wait for the installation script execution.
             */

            long timestamp = System.currentTimeMillis ();
            // Polls every 500 ms for up to 15000 ms, which is about 30 checks, and stops as soon
            // as the finish marker appears. The method carries on whether or not it appeared.
            long timeout = 15000l;
            while ( sfFile.exists () == false && timestamp + timeout >= System.currentTimeMillis () ) {
                try {
                    Thread.sleep ( 500 );
                } catch ( InterruptedException iex ) {
                    /* ignore */;
                }
            }

            /*
             * Remove the script and the marker file as well.
             */

            m_tempFiles.add ( isFile );
            // The script and the finish marker are added to the cleanup list so that
            // deleteTempFiles removes them along with the extracted tree.
            m_tempFiles.add ( sfFile );

            deleteTempFiles ();
            return;

        } catch ( Throwable th ) {
            // Any failure, including runtime errors, is logged rather than passed to the wizard.
            logEvent ( this, "err", th );
        }
    }


// -----------------------------------------------------------------------------
// Implement BuildListener interface
// -----------------------------------------------------------------------------

    /**
     * This method is called when the build process starts.
     * 
     * @param event         the <code>BuildEvent</code> that caused the method to be called
     */

    public void buildStarted ( BuildEvent event )
    {
    }

    /**
     * This method is called when the build process ends.
     * 
     * @param event         the <code>BuildEvent</code> that caused the method to be called
     */

    public void buildFinished ( BuildEvent event )
    {
        // Unregisters the listener added in buildFiles, then deletes the temporary encoded copies.
        // They could not be removed earlier because the archive is written from their URLs.
        event.getSupport ().removeBuildListener ( this );
        deleteTempFiles ();
    }

    /**
     * This method is called when the build output is being written.
     * 
     * @param event         the <code>BuildEvent</code> that caused the method to be called
     */

    public void writeStarting ( BuildEvent event )
    {
    }


    /**
     * This method is called when the build output write process is finished.
     * 
     * @param event         the <code>BuildEvent</code> that caused the method to be called
     */

    public void writeFinished ( BuildEvent event )
    {
    }


// -----------------------------------------------------------------------------
// Private methods
// -----------------------------------------------------------------------------

    private void buildFiles ( WizardBuilderSupport support )
            throws IOException
    {
        // Registering as a listener makes buildFinished run after output, so temporary files
        // created here are cleaned up only then.
        support.addBuildListener ( this );

        // Counters and the cleanup list are reset so that a repeated build does not add to earlier
        // totals.
        m_totalBytes = 0;
        m_tempFiles.clear ();

        File cfgFile = new File ( resolveString ( m_driverSourceLocation ), "wibu.cfg" );

        try {
            // Stored under beanId/wibu.cfg, the same key extractConfigFile reads at run time. A
            // malformed URL silently skips the resource.
            support.putResource ( cfgFile.toURL (), getBeanId () + "/wibu.cfg" );
        } catch ( MalformedURLException muex ) {
            /* ignore */;
        }

        File cpTool = new File ( resolveString ( m_driverSourceLocation ), CPMAC_TOOL );

        try {
            // Stored under beanId plus CPMAC_TOOL, the key extractCpTool reads.
            support.putResource ( cpTool.toURL (), getBeanId () + "/" + CPMAC_TOOL );
        } catch ( MalformedURLException muex ) {
            /* ignore */;
        }

        GSWibuConfigFile wibuConfigFile = new GSWibuConfigFile ( cfgFile );
        Iterator ei = wibuConfigFile.getEntries ();

        // The builder offset is captured before and after the entries are added. For example, 10
        // before and 25 after means execute extracts indices 10 through 24.
        m_archiveIndexRangeStart = support.getCurrentArchiveIndexOffset ();

        // A cancelled build stops adding entries, but the end offset below is still recorded.
        while ( ei.hasNext () && !support.isBuildCanceled () ) {
            buildFiles ( support, (GSWibuConfigFile.Entry) ei.next () );
        }

        m_archiveIndexRangeEnd = support.getCurrentArchiveIndexOffset ();
    }

    private void buildFiles ( WizardBuilderSupport support, GSWibuConfigFile.Entry entry )
            throws IOException
    {
        // Each entry's source directory is resolved relative to the driver source location.
        File sourceDirectory = new File ( resolveString ( m_driverSourceLocation ), entry.getSourceDirectory () );

        // A missing directory is logged and skipped, and the remaining entries are still
        // processed.
        if ( !sourceDirectory.exists () || !sourceDirectory.isDirectory () ) {
            logEvent ( this, "err", "The directory '" + entry.getSourceDirectory () + "' specified by the driver config file is not found in the driver source directory." );
            return;
        }

        File rf;
        File af;

        DirectoryIterator di = new DirectoryIterator ( sourceDirectory );
        while ( di.hasNext () ) {
            // The code treats each path from DirectoryIterator as relative to sourceDirectory. It
            // joins the two to reach the real file.
            rf = (File) di.next ();
            af = new File ( sourceDirectory, rf.getPath () );
            // The archive name keeps the entry's source directory as a prefix. Extraction
            // therefore rebuilds the same layout under the work WIBU_DIRECTORY, where the script
            // generators look for it.
            rf = new File ( entry.getSourceDirectory () + File.separator + rf.getPath () );
            if ( af.isDirectory () ) {
                buildDirectory ( support, af, rf );
            } else {
                buildFile ( support, af, rf );
            }
        }
    }

    /**
     * Directories get no archive entry. extractDriverFiles creates parent directories as needed,
     * and the install script creates target directories.
     */
    private void buildDirectory ( WizardBuilderSupport support, File absoluteFile, File relativeFile )
            throws IOException
    {
        /* Directories are created by the install script. */
    }

    /**
     * The branch depends on the machine running the build. extractFile chooses its own branch from
     * the machine running the installer.
     */
    private void buildFile ( WizardBuilderSupport support, File absoluteFile, File relativeFile )
            throws IOException
    {
        if ( OS.isMacOSX () ) {
            buildFileImplMac ( support, absoluteFile, relativeFile );
        } else {
            buildFileImpl ( support, absoluteFile, relativeFile );
        }
    }

    private void buildFileImplMac ( WizardBuilderSupport support, File absoluteFile, File relativeFile )
            throws IOException
    {
        GSMacBinaryService mbService = null;
        try {
            mbService = (GSMacBinaryService) GSServiceManager.getServiceManager().getService ( GSMacBinaryService.class.getName (), this, support );
        } catch ( GSServiceException gssex ) {
            logEvent ( this, "err", "Failed to get the mac-binary service: " + gssex.getMessage () );
            // A missing service is turned into an IOException, which build catches and logs,
            // ending the file building.
            throw new IOException ( "Failed to get the mac-binary service: " + gssex.getMessage () );
        }

        File file = null;
        byte[] extra = new byte[1];

        // The encoded copy goes to a temporary file that stays until buildFinished. The extra byte
        // records how the entry was stored.
        if ( mbService.shouldEncodeFile ( absoluteFile ) ) {
            file = File.createTempFile ( "mbenc", null );
            mbService.encodeFile ( absoluteFile, file );
            m_tempFiles.add ( file );
            extra[0] = EXTRA_FILEFLAG_MACBINARYENCODED;
        } else {
            file = absoluteFile;
            extra[0] = EXTRA_FILEFLAG_NORMAL;
        }

        try {
            // The name is normalized to '/' separators. Attributes and timestamp come from the
            // file actually stored, which is the temporary copy when encoding was applied.
            support.putIndexedResource ( file.toURL (), 2, FileUtils.normalizeFileName ( relativeFile.getPath (), '/' ), getFileAttributes ( file ), file.lastModified (), extra );
        } catch ( MalformedURLException muex ) {
             /* ignore */;
        }

        // The total counts the decoded length of the original file, not the encoded size, so it
        // matches what extraction writes.
        m_totalBytes += mbService.getDecodedLength ( absoluteFile );
    }

    private void buildFileImpl ( WizardBuilderSupport support, File absoluteFile, File relativeFile )
            throws IOException
    {
        ArchiveIndexEntry entry = null;

        try {
            // Non-Mac builds store an empty extra array, which isMacBinaryFileExtra rejects, so
            // these entries are never decoded.
            entry = support.putIndexedResource ( absoluteFile.toURL (), 2, FileUtils.normalizeFileName ( relativeFile.getPath (), '/' ), getFileAttributes ( absoluteFile ), absoluteFile.lastModified (), new byte[0] );
        } catch ( MalformedURLException muex ) {
            /* ignore */;
        }

        // The entry is null only when the URL was malformed, and then nothing is counted.
        if ( entry != null ) {
            m_totalBytes += entry.size;
        }
    }

    private File extractDriverFiles ()
            throws IOException
    {
        // The extraction folder is added to the cleanup list only when this call created it.
        File driverDirectory = new File ( getWorkDirectory (), WIBU_DIRECTORY );
        if ( !driverDirectory.exists () ) {
            driverDirectory.mkdirs ();
            m_tempFiles.add ( driverDirectory );
        }

        try {

            ArchiveIndexAccessor accessor = getArchiveIndexAccessor ();

            FileAttributes fileAttributes;
            File file;

            // With an unset range of -1:-1, or with start equal to end, the loop body never runs
            // and the folder stays empty.
            for ( int i = m_archiveIndexRangeStart; i < m_archiveIndexRangeEnd; i++ ) {
                fileAttributes = accessor.getAttributes ( i );
                // Directory entries and entries without attributes are skipped.
                if ( fileAttributes != null && !fileAttributes.getAttributeState ( FileAttributes.DIRECTORY ) ) {
                    // Archive names use '/', which is converted to the local separator before
                    // joining with the extraction folder.
                    file = new File ( driverDirectory, accessor.getFileName ( i ).replace ( '/', File.separatorChar ) );
                    // A file that already exists is neither overwritten nor put on the cleanup
                    // list.
                    if ( !file.exists () ) {
                        // Only parent directories that mkdirs newly creates are recorded, so
                        // cleanup never removes directories that existed before.
                        File[] created = mkdirs ( file.getParentFile () );
                        for ( int j = 0; j < created.length; j++ ) {
                            m_tempFiles.add ( created[j] );
                        }
                        file = extractFile ( file, accessor, i );
                        m_tempFiles.add ( file );
                        // Attributes and the timestamp are applied after the contents are written,
                        // because writing would otherwise reset the modification time.
                        setFileAttributes ( file, accessor.getAttributes ( i ) );
                        setFileLastModified ( file, accessor.getLastModified ( i ) );
                    }
                }
            }

        } catch ( ServiceException sex ) {
            // A ServiceException from the archive accessor ends the loop. It is logged, and
            // whatever was extracted so far is returned.
            logEvent ( this, "err", sex );
        }

        return driverDirectory;
    }

    private File extractConfigFile ()
            throws IOException
    {
        // The folder check is repeated so that this method works whatever order the extract
        // methods are called in.
        File driverDirectory = new File ( getWorkDirectory (), WIBU_DIRECTORY );
        if ( !driverDirectory.exists () ) {
            driverDirectory.mkdirs ();
            m_tempFiles.add ( driverDirectory );
        }

        File file = new File ( driverDirectory, "wibu.cfg" );
        // Reads the resource stored by buildFiles under the same key. extract closes the stream.
        extract ( getResource ( getBeanId () + "/wibu.cfg" ).openStream (), file );
        m_tempFiles.add ( file );

        return file;
    }

    private File extractCpTool ()
            throws IOException
    {
        File driverDirectory = new File ( getWorkDirectory (), WIBU_DIRECTORY );
        if ( !driverDirectory.exists () ) {
            driverDirectory.mkdirs ();
            m_tempFiles.add ( driverDirectory );
        }

        File file = new File ( driverDirectory, CPMAC_TOOL );
        // The tool is written without execute permission set here. The install script's first line
        // adds it with chmod 755.
        extract ( getResource ( getBeanId () + "/" + CPMAC_TOOL ).openStream (), file );
        m_tempFiles.add ( file );

        return file;
    }

    private File extractFile ( File target, ArchiveIndexAccessor accessor, int index )
            throws ServiceException, IOException
    {
        if ( OS.isMacOSX () ) {
            return extractFileImplMac ( target, accessor, index );
        } else {
            return extractFileImpl ( target, accessor, index );
        }
    }

    private File extractFileImplMac ( File target, ArchiveIndexAccessor accessor, int index )
            throws ServiceException, IOException
    {
        // The stored bytes are written to the target unchanged first. Decoding, if needed,
        // replaces them below.
        extract ( getIndexedResource ( index ).openStream (), target );

        GSMacBinaryService mbService = null;
        try {
            // The service registered during build is looked up. Without it the method fails with
            // an IOException, and execute catches and logs it.
            mbService = (GSMacBinaryService) GSServiceManager.getServiceManager ().getService ( GSMacBinaryService.class.getName (), this );
        } catch ( GSServiceException gssex ) {
            logEvent ( this, "err", "Failed to get mac-binary service: " + gssex.getMessage () );
            throw new IOException ( "Failed to decode mac-binary encoded file: " + gssex.getMessage () );
        }

        // Decoding happens only when the entry's flag says it was encoded and the service agrees.
        // The encoded copy is renamed to name.macbinary, decoded back into the original name, and
        // then deleted.
        if ( isMacBinaryFileExtra ( accessor.getExtra ( index ) ) && mbService.shouldDecodeFile ( target ) ) {

            File renamed = new File ( target.getParentFile (), target.getName () + ".macbinary" );
            // If the rename fails, the still-encoded bytes stay at the target unchanged.
            if ( target.renameTo ( renamed ) ) {
                mbService.decodeFile ( renamed, target );
                renamed.delete ();
                return target;
            }
        }

        return target;
    }

    private File extractFileImpl ( File target, ArchiveIndexAccessor accessor, int index )
            throws ServiceException, IOException
    {
        try {
            // When writing directly fails, the contents are written to a file of the same name in
            // the system temp directory. That file is then moved onto the target through the file
            // service.
            extract ( getIndexedResource ( index ).openStream (), target );
        } catch ( IOException ioex ) {
            File tempFile = new File ( getTempDirectory (), target.getName () );
            extract ( getIndexedResource ( index ).openStream (), tempFile );
            ((FileService) getService ( "fileService" )).moveFile ( tempFile.getAbsolutePath (), target.getAbsolutePath (), true );
        }
        return target;
    }

    /**
     * Copies in 16 KB reads through a 64 KB buffered output. The finally block closes both streams
     * even when the copy fails, and close errors are ignored.
     */
    private void extract ( InputStream is, File target )
            throws IOException
    {
        OutputStream os = null;
        try {
            int read;
            byte[] buffer = new byte[16384];
            os = new BufferedOutputStream ( new FileOutputStream ( target ), 65536 );
            while ( (read = is.read ( buffer )) > 0 ) {
                os.write ( buffer, 0, read );
            }
            os.flush ();
        } finally {
            if ( os != null ) {
                try {
                    os.close ();
                } catch ( IOException ioex ) {
                    /* ignore */;
                }
            }
            if ( is != null ) {
                try {
                    is.close ();
                } catch ( IOException ioex ) {
                    /* ignore */;
                }
            }
        }
    }

    /**
     * The code treats error code 305 as an unsupported operation: it logs a warning and returns
     * null, and the entry is then stored without attributes. Any other service error becomes an
     * IOException.
     */
    private FileAttributes getFileAttributes ( File file )
            throws IOException
    {
        try {
            return ((FileService) getService ( "fileService" )).getFileAttributes ( file.getAbsolutePath () );
        } catch ( ServiceException sex ) {
            if ( sex.getErrorCode () == 305 ) {
                logEvent ( this, "wrn", "Failed to get the attributes of the specified file. The operation is not supported by the current file service implementation." );
                return null;
            }
            logEvent ( this, "err", "Failed to get the file service: " + sex.getMessage () );
            throw new IOException ( "Failed to get the attributes of the specified file: " + sex.getMessage () );
        }
    }

    /**
     * Uses the same rule as getFileAttributes. Error 305 only logs a warning, and any other
     * service error becomes an IOException.
     */
    private void setFileAttributes ( File file, FileAttributes attributes )
            throws IOException
    {
        try {
            ((FileService) getService ( "fileService" )).setFileAttributes ( file.getAbsolutePath (), attributes );
        } catch ( ServiceException sex ) {
            if ( sex.getErrorCode () == 305 ) {
                logEvent ( this, "wrn", "Failed to set the attributes of the specified file. The operation is not supported by the current file service implementation." );
                return;
            } else {
                logEvent ( this, "err", "Failed to get the file service: " + sex.getMessage () );
                throw new IOException ( "Failed to set the attributes of the specified file: " + sex.getMessage () );
            }
        }
    }

    /**
     * Same error handling as setFileAttributes, applied to the modification time.
     */
    private void setFileLastModified ( File file, long lastModified )
            throws IOException
    {
        try {
            ((FileService) getService ( "fileService" )).setFileModified ( file.getAbsolutePath (), lastModified );
        } catch ( ServiceException sex ) {
            if ( sex.getErrorCode () == 305 ) {
                logEvent ( this, "wrn", "Failed to set the last modified timestamp of the specified file. The operation is not supported by the current file service implementation." );
                return;
            } else {
                logEvent ( this, "err", "Failed to get the file service: " + sex.getMessage () );
                throw new IOException ( "Failed to set the last modified timestamp of the specified file: " + sex.getMessage () );
            }
        }
    }

    /**
     * For each config entry, the extracted source tree is split into directories, regular files
     * and .slink files. Commands are emitted to create directories, copy and chmod files, and
     * create links under the entry's target directory.
     */
    private String createInstallScript ( File driverDirectory, File cfgFile, File cpTool )
    {
        File rf;
        File af;
        File tf;
        ArrayList list;
        ArrayList directories;
        ArrayList files;
        ArrayList links;
        StringBuffer script = new StringBuffer ();
        GSWibuConfigFile wibuConfigFile = new GSWibuConfigFile ( cfgFile );
        Iterator entries = wibuConfigFile.getEntries ();
        Iterator i;
        GSWibuConfigFile.Entry entry;
        // The tool is made executable before any copy command uses it.
        script.append ( "chmod 755 " ).append ( '"' ).append ( cpTool.getAbsolutePath () ).append ( '"' ).append ( ";" ).append ( "\n" );
        while ( entries.hasNext () ) {
            entry = (GSWibuConfigFile.Entry) entries.next ();
            list = new ArrayList ();
            directories = new ArrayList ();
            files = new ArrayList ();
            links = new ArrayList ();
            // The walk covers the extracted copy under driverDirectory, not the original
            // build-time source.
            DirectoryIterator di = new DirectoryIterator ( new File ( driverDirectory, entry.getSourceDirectory () ) );
            while ( di.hasNext () ) {
                list.add ( di.next () );
            }
            i = list.iterator ();
            while ( i.hasNext () ) {
                rf = (File) i.next ();
                af = new File ( driverDirectory, new File ( entry.getSourceDirectory (), rf.getPath () ).getPath () );
                if ( af.isDirectory () ) {
                    directories.add ( rf );
                } else {
                    if ( rf.getName ().toLowerCase ().endsWith ( SLINK_SUFFIX ) ) {
                        links.add ( rf );
                    } else {
                        files.add ( rf );
                    }
                }
            }
            // mkdir -p creates any missing parents, so directory creation does not depend on the
            // sort order.
            Collections.sort ( directories, new DepthFirstDirectoryComparator () );
            tf = new File ( entry.getTargetDirectory () );
            // Emits a guarded block. For a target /opt/drv it reads: if ! [ -d "/opt/drv" ] ; then
            // mkdir -p "/opt/drv"; chmod 775 "/opt/drv"; fi;
            script.append ( "if ! [ -d " ).append ( '"' ).append ( tf.getAbsolutePath () ).append ( '"' ).append ( " ] ; then" ).append ( "\n" );
            script.append ( "mkdir -p " ).append ( '"' ).append ( tf.getAbsolutePath () ).append ( '"' ).append ( ";" ).append ( "\n" );
            script.append ( "chmod " ).append ( "775" ).append ( " " ).append ( '"' ).append ( tf.getAbsolutePath () ).append ( '"' ).append ( ";" ).append ( "\n" );
            script.append ( "fi" ).append ( ";" ).append ( "\n" );
            i = directories.iterator ();
            while ( i.hasNext () ) {
                rf = (File) i.next ();
                af = new File ( driverDirectory, new File ( entry.getSourceDirectory (), rf.getPath () ).getPath () );
                tf = new File ( entry.getTargetDirectory (), rf.getPath () );
                script.append ( "mkdir -p " ).append ( '"' ).append ( tf.getAbsolutePath () ).append ( '"' ).append ( ";" ).append ( "\n" );
                // Subdirectories and files get the mode from the config entry. Only the top target
                // directory gets 775, and only when it is newly created.
                script.append ( "chmod " ).append ( entry.getUnixFileMode () ).append ( " " ).append ( '"' ).append ( tf.getAbsolutePath () ).append ( '"' ).append ( ";" ).append ( "\n" );
            }
            i = files.iterator ();
            while ( i.hasNext () ) {
                rf = (File) i.next ();
                af = new File ( driverDirectory, new File ( entry.getSourceDirectory (), rf.getPath () ).getPath () );
                tf = new File ( entry.getTargetDirectory (), rf.getPath () );
                // Each file is copied by the tool from its extracted absolute path to the matching
                // path under the target directory, with every argument double-quoted.
                script.append ( '"' ).append ( cpTool.getAbsolutePath () ).append ( '"' ).append ( " " ).append ( '"' ).append ( af.getAbsolutePath () ).append ( '"' ).append ( " " ).append ( '"' ).append ( tf.getAbsolutePath () ).append ( '"' ).append ( ";" ).append ( "\n" );
                script.append ( "chmod " ).append ( entry.getUnixFileMode () ).append ( " " ).append ( '"' ).append ( tf.getAbsolutePath () ).append ( '"' ).append ( ";" ).append ( "\n" );
            }
            i = links.iterator ();
            while ( i.hasNext () ) {
                rf = (File) i.next ();
                af = new File ( driverDirectory, new File ( entry.getSourceDirectory (), rf.getPath () ).getPath () );
                tf = new File ( entry.getTargetDirectory (), rf.getPath () );
                // The suffix is cut by length. For example, lib.dylib.slink becomes lib.dylib, and
                // an upper-case .SLINK is cut the same way because the match ignores case.
                tf = new File ( tf.getParentFile (), tf.getName ().substring ( 0, tf.getName ().length () - SLINK_SUFFIX.length () ) );
                // The link points to the first line of the .slink file. An unreadable or empty
                // file produces no ln command.
                String linkTarget = getLinkTarget ( af );
                if ( linkTarget != null && linkTarget.length () > 0 ) {
                    script.append ( "ln -s " ).append ( '"' ).append ( linkTarget ).append ( '"' ).append ( " " ).append ( '"' ).append ( tf.getAbsolutePath () ).append ( '"' ).append ( ";" ).append ( "\n" );
                }
            }
        }
        return script.toString ();
    }

    /**
     * Classifies the extracted tree the same way as createInstallScript and emits removal commands
     * for the target paths. Files come first, then link names, then directories.
     */
    private String createUninstallScript ( File driverDirectory, File cfgFile )
    {
        File rf;
        File af;
        File tf;
        ArrayList list;
        ArrayList directories;
        ArrayList files;
        ArrayList links;
        StringBuffer script = new StringBuffer ();
        GSWibuConfigFile wibuConfigFile = new GSWibuConfigFile ( cfgFile );
        Iterator entries = wibuConfigFile.getEntries ();
        Iterator i;
        GSWibuConfigFile.Entry entry;
        while ( entries.hasNext () ) {
            entry = (GSWibuConfigFile.Entry) entries.next ();
            list = new ArrayList ();
            directories = new ArrayList ();
            files = new ArrayList ();
            links = new ArrayList ();
            DirectoryIterator di = new DirectoryIterator ( new File ( driverDirectory, entry.getSourceDirectory () ) );
            while ( di.hasNext () ) {
                list.add ( di.next () );
            }
            i = list.iterator ();
            while ( i.hasNext () ) {
                rf = (File) i.next ();
                af = new File ( driverDirectory, new File ( entry.getSourceDirectory (), rf.getPath () ).getPath () );
                if ( af.isDirectory () ) {
                    directories.add ( rf );
                } else {
                    if ( rf.getName ().toLowerCase ().endsWith ( SLINK_SUFFIX ) ) {
                        links.add ( rf );
                    } else {
                        files.add ( rf );
                    }
                }
            }
            i = files.iterator ();
            while ( i.hasNext () ) {
                rf = (File) i.next ();
                tf = new File ( entry.getTargetDirectory (), rf.getPath () );
                // rm -f does not fail when the target is absent, so uninstalling before any
                // earlier install does no harm.
                script.append ( "rm -f " ).append ( '"' ).append ( tf.getAbsolutePath () ).append ( '"' ).append ( ";" ).append ( "\n" );
            }
            i = links.iterator ();
            while ( i.hasNext () ) {
                rf = (File) i.next ();
                tf = new File ( entry.getTargetDirectory (), rf.getPath () );
                // Link names are derived by removing the suffix, exactly as in
                // createInstallScript, so the same link path is removed.
                tf = new File ( tf.getParentFile (), tf.getName ().substring ( 0, tf.getName ().length () - SLINK_SUFFIX.length () ) );
                script.append ( "rm -f " ).append ( '"' ).append ( tf.getAbsolutePath () ).append ( '"' ).append ( ";" ).append ( "\n" );
            }
            Collections.sort ( directories, new DepthFirstDirectoryComparator () );
            i = directories.iterator ();
            while ( i.hasNext () ) {
                rf = (File) i.next ();
                tf = new File ( entry.getTargetDirectory (), rf.getPath () );
                // rmdir removes only empty directories. Under /bin/sh without exit-on-error, a
                // failed rmdir is skipped and the rest of the script still runs.
                script.append ( "if [ -d " ).append ( '"' ).append ( tf.getAbsolutePath () ).append ( '"' ).append ( " ] ; then" ).append ( "\n" );
                script.append ( "rmdir " ).append ( '"' ).append ( tf.getAbsolutePath () ).append ( '"' ).append ( "\n" );
                script.append ( "fi;" ).append ( "\n" );
            }
        }
        return script.toString ();
    }

    /**
     * Regular files are deleted first so that directories can be empty when their turn comes. Any
     * remaining entry, such as a directory or a path already gone, is then deleted after sorting.
     */
    private void deleteTempFiles ()
    {
        File f;
        ArrayList directories;
        Iterator i = m_tempFiles.iterator ();
        while ( i.hasNext () ) {
            f = (File) i.next ();
            if ( f.isFile () ) {
                f.delete ();
                i.remove ();
            }
        }
        directories = new ArrayList ();
        i = m_tempFiles.iterator ();
        while ( i.hasNext () ) {
            directories.add ( i.next () );
        }
        Collections.sort ( directories, new DepthFirstDirectoryComparator () );
        i = directories.iterator ();
        while ( i.hasNext () ) {
            f = (File) i.next ();
            // File.delete returns false for a directory that still has contents. Such a directory
            // is left on disk, while the list is cleared anyway.
            f.delete ();
        }
        m_tempFiles.clear ();
        // Clearing the work directory makes the next getWorkDirectory call create a new one.
        m_workDirectory = null;
    }

    private static File getTempDirectory ()
    {
        return new File ( System.getProperty ( "java.io.tmpdir" ) );
    }

    private File getWorkDirectory ()
            throws IOException
    {
        if ( m_workDirectory == null ) {
            // A unique temporary file name is reserved, then replaced with a directory of the same
            // name. If either step fails, an IOException is raised.
            File dir = File.createTempFile ( "wibu", null );
            if ( !dir.delete () || !dir.mkdir () ) {
                throw new IOException ( "Failed to create the working directory: " + dir.getAbsolutePath () );
            }
            m_workDirectory = dir;
            // Recording the directory lets deleteTempFiles remove it after everything inside it.
            m_tempFiles.add ( dir );
        }
        return m_workDirectory;
    }

    /**
     * Walks up from the given directory collecting missing ancestors, reverses them, and creates
     * them top-down. For example, with /w/Wibu existing, /w/Wibu/a/b returns [a, a/b]. A null or
     * existing directory returns an empty array.
     */
    private static File[] mkdirs ( File directory )
            throws IOException
    {
        ArrayList created = new ArrayList ();
        for ( File dir = directory; dir != null && !dir.exists (); dir = dir.getParentFile () ) {
            created.add ( dir );
        }
        Collections.reverse ( created );
        for ( Iterator di = created.iterator (); di.hasNext (); ) {
            File dir = (File) di.next ();
            if ( !dir.mkdir () ) {
                throw new IOException ( LocalizedStringResolver.resolve ( "com.installshield.product.i18n.ProductResources", "Files.couldNotCreateDir", new String[] { dir.getAbsolutePath () } ) );
            }
        }
        return (File[]) created.toArray ( new File[created.size ()] );
    }

    /**
     * Returns the first line of the file decoded as UTF-8. It returns null when the file is empty
     * or cannot be read.
     */
    private static final String getLinkTarget ( File linkFile )
    {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader ( new InputStreamReader ( new FileInputStream ( linkFile ), "UTF-8" ), 8192 );
            return reader.readLine ();
        } catch ( IOException ioex ) {
            return null;
        } finally {
            if ( reader != null ) {
                try {
                    reader.close ();
                } catch ( IOException ioex ) {
                    /* ignore */;
                }
            }
        }
    }

    /**
     * Writes the script as UTF-8, replacing any existing file, and closes the writer even on
     * failure.
     */
    private static void saveScript ( File target, String script )
            throws IOException
    {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter ( new OutputStreamWriter ( new FileOutputStream ( target ), "UTF-8" ), 8192 );
            writer.write ( script );
            writer.flush ();
        } finally {
            if ( writer != null ) {
                try {
                    writer.close ();
                } catch ( IOException ioex ) {
                    /* ignore */;
                }
            }
        }
    }

    /**
     * A null or empty array counts as not encoded, so only a first byte equal to the encoded flag
     * returns true.
     */
    private static boolean isMacBinaryFileExtra ( byte[] extra )
    {
        return (extra != null && extra.length > 0 && extra[0] == EXTRA_FILEFLAG_MACBINARYENCODED);
    }

}
