/*
 * Tells ActionScript whether the controller can scan on this device; the ML Kit controller answers
 * whether any camera is present.
 */
package com.elsarix.extension.scanner.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.scanner.ScannerContext;
import com.elsarix.extension.scanner.utils.Errors;

public class IsSupportedFunction implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        try
        {
            // Errors go to Errors.handleException and leave AIR with null, not false.
            return FREObject.newObject( ((ScannerContext) context).controller().isSupported() );
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        return null;
    }

}
