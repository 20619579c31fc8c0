package com.installshield.wizard;

import java.util.EventObject;

/**
 * Stand-in for the installer framework's event that starts a bean.
 */
public class WizardBeanEvent
    extends EventObject
{
    public WizardBeanEvent( WizardBean source )
    {
        super( source );
    }
}
