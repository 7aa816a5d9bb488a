/*
 * Stand-in for the Adobe AIR runtime (the host program): a function that ActionScript calls by the
 * name under which FREContext.getFunctions() lists it.
 */
package com.adobe.fre;

public interface FREFunction
{
    FREObject call( FREContext context, FREObject[] args );
}
