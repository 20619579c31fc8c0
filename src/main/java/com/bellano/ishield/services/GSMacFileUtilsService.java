package com.bellano.ishield.services;

/**
 * The Mac file utility service that GSDockIconWizardAction puts into the installer for its
 * subclasses.
 */
public class GSMacFileUtilsService
{
    // The name of the service.
    public static final String  NAME = "com.bellano.ishield.services.GSMacFileUtilsService";
}
