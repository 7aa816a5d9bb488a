/*
 * AIR's entry point for the extension: it creates a ScannerContext on each createContext call and
 * logs each lifecycle step.
 */
package com.elsarix.extension.scanner;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.elsarix.extension.scanner.utils.Logger;

/**
 * The extension's initializer, the class that AIR creates.
 */
public class ScannerExtension implements FREExtension
{
    public static String TAG = ScannerExtension.class.getSimpleName();



    @Override
    public void initialize()
    {
        Logger.d( TAG, "initialize()" );
    }


    @Override
    public FREContext createContext( String type )
    {
        Logger.d( TAG, "createContext( %s )", type );
        ScannerContext context = new ScannerContext();
        // Each new context replaces the one in Scanner.context, so the last one created is the one
        // kept there.
        Scanner.context = context;
        return context;
    }


    @Override
    public void dispose()
    {
        Logger.d( TAG, "dispose()" );
    }

}
