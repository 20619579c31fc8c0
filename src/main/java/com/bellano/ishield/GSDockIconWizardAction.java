/*
 * Supplies a base wizard action with a target string, a relative-target flag and run time helpers
 * for macOS. Its build rejects a blank target and otherwise bundles this class, the service
 * manager's classes and the Mac file utility service for use at run time, logging rather than
 * throwing on failure. Subclasses can call getInstallLocation to read the product's absolute
 * install location and restartDock to make the Dock quit through an AppleScript run by osascript.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public abstract class GSDockIconWizardAction
    extends WizardAction
{
    // The target of the action.
    protected String    m_target;
    // Whether the target is relative.
    protected boolean   m_relativeTarget;
    
    protected GSDockIconWizardAction()
    {
        m_relativeTarget = true;
    }
    
    public String getTarget()
    {
        return m_target;
    }
    public void setTarget( String target )
    {
        m_target = target;
    }
    public boolean isRelativeTarget()
    {
        return m_relativeTarget;
    }
    public void setRelativeTarget( boolean relativeTarget )
    {
        m_relativeTarget = relativeTarget;
    }
    
    public void build( WizardBuilderSupport support )
    {
        // A whitespace-only target counts as missing, and nothing is bundled in that case.
        if ( m_target == null || m_target.trim().length() == 0 ) {
            support.logEvent( this, "err", "The value of the 'target' property is not valid." );
            return;
        }

        // Make sure the required classes are available during execution.
        try {
            support.putClass( GSDockIconWizardAction.class.getName() );
            
            GSServiceManager.putClasses( support );
            try {
                GSServiceManager.getServiceManager().putService( GSMacFileUtilsService.NAME, this, support );
            }
            catch ( GSServiceException gssex ) {
                support.logEvent( this, "err", gssex );
            }
        }
        catch ( IOException ioex ) {
            support.logEvent( this, "err", ioex );
        }
    }
    
    protected String getInstallLocation()
    {
        try {
            // Reads absoluteInstallLocation from /product.xml through productService with a null
            // bean id; a ServiceException is logged and yields an empty string, which callers must
            // treat as no location.
            return (String)((ProductService)getService("productService")).getProductBeanProperty("/product.xml", null, "absoluteInstallLocation");
        }
        catch ( ServiceException sex ) {
            logEvent( this, "err", sex );
            return "";
        }
    }
    
    protected void restartDock()
    {
        File script = null;
        PrintWriter writer = null;
        try {
            script = File.createTempFile( "DockRestart", "as" );
            // The writer is closed in the finally block before osascript runs, so the complete
            // script is on disk when it is read.
            writer = new PrintWriter( new BufferedWriter( new FileWriter( script ), 8192 ) );
            writer.println( "tell application \"Dock\"" );
            writer.println( "quit" );
            writer.println( "end tell" );
            writer.flush();
        }
        catch ( IOException ioex ) {
            logEvent( this, "err", ioex );
            return;
        }
        finally {
            if ( writer != null ) {
                writer.close();
            }
        }
        
        Process p = null;
        try {
            // If exec fails p stays null, the wait is skipped and the script is still deleted
            // below.
            p = Runtime.getRuntime().exec( new String[] { "/usr/bin/osascript", script.getAbsolutePath() } );
        }
        catch ( IOException ioex ) {
            logEvent( this, "err", ioex );
        }
        if ( p != null ) {
            try {
                // Waiting keeps the temp script in place until osascript is done with it; an
                // interrupt ends the wait early and is ignored.
                p.waitFor();
            }
            catch ( InterruptedException iex ) {
            }
        }
        
        if ( script != null ) {
            script.delete();
        }
    }
}
