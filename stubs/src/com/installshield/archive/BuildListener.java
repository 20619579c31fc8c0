package com.installshield.archive;

/**
 * Stand-in for the installer framework's build listener. The build host calls buildStarted, then
 * builds the beans, then calls writeStarting, writeFinished and buildFinished.
 */
public interface BuildListener
{
    void buildStarted( BuildEvent event );

    void writeStarting( BuildEvent event );

    void writeFinished( BuildEvent event );

    void buildFinished( BuildEvent event );
}
