/*
 * Stand-in for the Adobe AIR runtime (the host program, which no registry serves): the interface that
 * an extension's initializer implements. AIR creates the initializer, then calls createContext.
 */
package com.adobe.fre;

public interface FREExtension
{
    void initialize();

    FREContext createContext( String contextType );

    void dispose();
}
