package com.bellano.ishield.services;

import java.io.IOException;

/**
 * Runs commands with administrator rights on Mac OS X, through osascript, which asks the user
 * for an administrator's password.
 */
public class GSMacAuthenticationService
{
    // The name of the service.
    public static final String  NAME = "com.bellano.ishield.services.GSMacAuthenticationService";

    /**
     * Starts the command with administrator rights and returns without waiting for it. A command
     * that cannot be started is reported on standard output.
     */
    public void execPrivileged( String[] command )
    {
        // Each word is single-quoted for the shell, then the whole command is escaped as an
        // AppleScript string.
        StringBuffer sb = new StringBuffer();
        for ( int i = 0; i < command.length; i++ ) {
            if ( i > 0 ) {
                sb.append( ' ' );
            }
            sb.append( '\'' ).append( command[i].replace( "'", "'\\''" ) ).append( '\'' );
        }
        String shellCommand = sb.toString().replace( "\\", "\\\\" ).replace( "\"", "\\\"" );
        String script = "do shell script \"" + shellCommand + "\" with administrator privileges";
        try {
            Runtime.getRuntime().exec( new String[] { "/usr/bin/osascript", "-e", script } );
        }
        catch ( IOException ioex ) {
            System.out.println( "Failed to execute the privileged command: '" + script + "' (" + ioex.getMessage() + ")." );
        }
    }
}
