package com.installshield.wizard;

/**
 * Stand-in for the installer framework's action: a bean that the installer executes.
 */
public class WizardAction
    extends WizardBean
{
    public void execute( WizardBeanEvent event )
    {
    }
}
