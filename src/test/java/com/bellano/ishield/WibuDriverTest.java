/*
 * Runs the Wibu driver beans end to end: a driver folder is made in a temporary folder, packaged
 * by WizardBuilderSupport, then installed or uninstalled by running Wizard on the output, and the
 * results are checked on disk. The helpers install, installation and uninstallation share this
 * setup, and other tests in the package also use write and tempFiles.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.archive.index.ArchiveIndexAccessor;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Wibu driver packaged, installed and uninstalled through the build host
 * and the installer, with stubs/osascript as /usr/bin/osascript.
 */
public class WibuDriverTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File driver;
    private File target;

    @Before
    public void createDriver() throws IOException
    {
        driver = temp.newFolder( "Wibu" );
        // Only the path of target is set here; the install creates the folders under it.
        target = new File( temp.getRoot(), "target" );
        // Lib has a source folder and Gone does not; both entries ask for rwxr-x---.
        write( new File( driver, "wibu.cfg" ), "\"Lib\" \"" + target + "/Lib\" \"rwxr-x---\"\n\"Gone\" \"" + target + "/Gone\" \"rwxr-x---\"\n" );
        write( new File( driver, "CpMac" ), "#!/bin/sh\ncp \"$1\" \"$2\"\n" );
        write( new File( driver, "Lib/sub/a.dylib" ), "library" );
        // The .slink file holds a.dylib, the name that the link should point to.
        write( new File( driver, "Lib/sub/a.slink" ), "a.dylib\n" );
    }

    @Test
    public void buildPackagesTheDriverFilesAndLogsAMissingSourceFolder() throws IOException
    {
        File out = temp.newFolder( "installer" );
        WizardBuilderSupport support = new WizardBuilderSupport( out );
        GSWibuInstallation bean = installation();
        support.build( Arrays.asList( new Object[] { bean } ) );

        assertTrue( new File( out, "resources/install/wibu.cfg" ).isFile() );
        assertTrue( new File( out, "resources/install/CpMac" ).isFile() );
        // Only the two files under Lib are archived, as index entries 0 and 1.
        assertEquals( "0:2", bean.getArchiveIndexRange() );
        // The 7 bytes of library plus the 8 bytes of a.dylib and its newline give 15.
        assertEquals( 15, bean.getTotalBytes() );
        ArchiveIndexAccessor accessor = new ArchiveIndexAccessor( new File( out, "index" ) );
        assertEquals( "Lib/sub/a.dylib", accessor.getFileName( 0 ) );
        assertEquals( "Lib/sub/a.slink", accessor.getFileName( 1 ) );
        assertEquals( 1, support.getErrors().size() );
        // The missing Gone folder is reported as a build error, and the files under Lib are still
        // packaged.
        assertTrue( support.getErrors().get( 0 ).toString().indexOf( "'Gone'" ) > 0 );
    }

    @Test
    public void buildRefusesAMissingDriver() throws IOException
    {
        GSWibuInstallation empty = installation();
        empty.setDriverSourceLocation( "" );
        GSWibuInstallation missing = installation();
        missing.setDriverSourceLocation( new File( temp.getRoot(), "none" ).getPath() );
        // Renaming wibu.cfg only affects noConfig, the one bean that points at driver.
        new File( driver, "wibu.cfg" ).renameTo( new File( driver, "other.cfg" ) );
        GSWibuUninstallation noConfig = new GSWibuUninstallation();
        noConfig.setDriverSourceLocation( driver.getPath() );
        File out = temp.newFolder( "installer" );
        WizardBuilderSupport support = new WizardBuilderSupport( out );
        support.build( Arrays.asList( new Object[] { empty, missing, noConfig } ) );

        assertEquals( 3, support.getErrors().size() );
        // Every bean fails, so no resources or archive entries are written.
        assertFalse( new File( out, "resources" ).exists() );
        assertFalse( new File( out, "index/0" ).exists() );
    }

    @Test
    public void installCopiesTheFilesWithTheirModesAndMakesTheLink() throws IOException
    {
        // Counting the temporary entries that start with wibu, before and after, checks that the
        // install removes its work folders.
        int workFolders = tempFiles( "wibu" );
        install();

        assertInstalled();
        assertEquals( workFolders, tempFiles( "wibu" ) );
        assertEquals( "rwxr-x---", mode( new File( target, "Lib/sub" ) ) );
        assertEquals( "rwxr-x---", mode( new File( target, "Lib/sub/a.dylib" ) ) );
        // The link takes the name of the .slink file without its suffix, and its content without
        // the newline.
        assertEquals( "a.dylib", Files.readSymbolicLink( new File( target, "Lib/sub/a" ).toPath() ).toString() );
    }

    @Test
    public void macBuildPutsFilesWithoutResourceForkInAsTheyAre() throws IOException
    {
        String os = System.getProperty( "os.name" );
        // OS.isMacOSX reads os.name on each call, so setting it switches the build to the Mac
        // path; the finally restores it for later tests.
        System.setProperty( "os.name", "Mac OS X" );
        try {
            File out = install();
            // The extra data of index entry 0 is expected to start with 1.
            assertEquals( 1, new ArchiveIndexAccessor( new File( out, "index" ) ).getExtra( 0 )[0] );
        }
        finally {
            System.setProperty( "os.name", os );
        }
        // The installed files must match those of the plain build, since a.dylib has no resource
        // fork.
        assertInstalled();
    }

    @Test
    public void uninstallScriptRemovesFilesLinksThenFoldersDeepestFirst() throws IOException
    {
        File out = temp.newFolder( "installer" );
        new WizardBuilderSupport( out ).build( Arrays.asList( new Object[] { uninstallation() } ) );

        List lines = Files.readAllLines( new File( out, "resources/uninstall/wibuUninstall.sh" ).toPath() );
        // The file and the link are removed before their folder, and rmdir runs only inside a
        // directory test.
        assertEquals( Arrays.asList( new String[] {
            "rm -f \"" + target + "/Lib/sub/a.dylib\";",
            "rm -f \"" + target + "/Lib/sub/a\";",
            "if [ -d \"" + target + "/Lib/sub\" ] ; then", "rmdir \"" + target + "/Lib/sub\"", "fi;" } ), lines.subList( 0, 5 ) );
        // Only the first five script lines are fixed; the sixth is only checked to start a move.
        assertTrue( lines.get( 5 ).toString().startsWith( "mv " ) );
    }

    @Test
    public void uninstallRemovesWhatWasInstalledAndKeepsFoldersInUse() throws IOException
    {
        install();
        // A file that the install did not put there keeps Lib/sub in use.
        write( new File( target, "Lib/sub/keep" ), "user file" );
        // A different folder name is needed, because newFolder throws for a name that already
        // exists, such as installer.
        File out = temp.newFolder( "uninstaller" );
        WizardBuilderSupport support = new WizardBuilderSupport( out );
        support.build( Arrays.asList( new Object[] { uninstallation() } ) );
        // The installer runs where java.io.tmpdir is not the building machine's.
        File runTemp = temp.newFolder( "runTemp" );
        String buildTemp = System.getProperty( "java.io.tmpdir" );
        System.setProperty( "java.io.tmpdir", runTemp.getPath() );
        try {
            // The uninstaller runs with the swapped temporary folder, and the finally restores it
            // even if run throws.
            new Wizard( out, new String[0] ).run();
        }
        finally {
            System.setProperty( "java.io.tmpdir", buildTemp );
        }

        // The installed files are gone, but Lib/sub stays because rmdir fails on a folder that is
        // not empty.
        assertEquals( Arrays.asList( new String[] { "keep" } ), Arrays.asList( new File( target, "Lib/sub" ).list() ) );
        // The uninstaller leaves nothing in the temporary folder of the machine it runs on.
        assertEquals( 0, runTemp.list().length );
    }

    /**
     * Builds an installer from one installation bean into the installer folder, runs it and
     * returns that folder; because the folder name is fixed, a test can call it only once.
     */
    private File install() throws IOException
    {
        File out = temp.newFolder( "installer" );
        new WizardBuilderSupport( out ).build( Arrays.asList( new Object[] { installation() } ) );
        new Wizard( out, new String[0] ).run();
        return out;
    }

    private void assertInstalled() throws IOException
    {
        assertEquals( "library", new String( Files.readAllBytes( new File( target, "Lib/sub/a.dylib" ).toPath() ) ) );
        assertTrue( Files.isSymbolicLink( new File( target, "Lib/sub/a" ).toPath() ) );
    }

    private GSWibuInstallation installation()
    {
        GSWibuInstallation bean = new GSWibuInstallation();
        bean.setBeanId( "install" );
        bean.setDriverSourceLocation( driver.getPath() );
        return bean;
    }

    private GSWibuUninstallation uninstallation()
    {
        GSWibuUninstallation bean = new GSWibuUninstallation();
        bean.setBeanId( "uninstall" );
        bean.setDriverSourceLocation( driver.getPath() );
        return bean;
    }

    /**
     * Counts the entries in java.io.tmpdir whose names start with prefix; the property is read on
     * each call, so a changed value is followed.
     */
    static int tempFiles( String prefix )
    {
        return new File( System.getProperty( "java.io.tmpdir" ) ).list( ( dir, name ) -> name.startsWith( prefix ) ).length;
    }

    private static String mode( File file ) throws IOException
    {
        return PosixFilePermissions.toString( Files.getPosixFilePermissions( file.toPath() ) );
    }

    /**
     * Creates any missing parent folders first; the text is written in the platform's default
     * charset.
     */
    static void write( File file, String text ) throws IOException
    {
        file.getParentFile().mkdirs();
        FileWriter writer = new FileWriter( file );
        writer.write( text );
        writer.close();
    }
}
