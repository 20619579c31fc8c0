package com.installshield.archive;

import com.installshield.wizard.WizardBuilderSupport;

import java.util.EventObject;

/**
 * Stand-in for the installer framework's build event, from the build host.
 */
public class BuildEvent
    extends EventObject
{
    public BuildEvent( WizardBuilderSupport support )
    {
        super( support );
    }

    public WizardBuilderSupport getSupport()
    {
        return (WizardBuilderSupport)getSource();
    }
}
