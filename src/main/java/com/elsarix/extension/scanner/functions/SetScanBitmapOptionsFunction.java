/*
 * Stores the scanner options that later bitmap scans use; camera scans take their own options when
 * started.
 */
package com.elsarix.extension.scanner.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.scanner.ScannerContext;
import com.elsarix.extension.scanner.ScannerOptions;
import com.elsarix.extension.scanner.utils.Errors;

public class SetScanBitmapOptionsFunction implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        try
        {
            ((ScannerContext) context).controller().setScanBitmapOptions( ScannerOptions.fromFREObject( args[0] ) );
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        // Returns null in every case, so ActionScript gets no sign of whether the options were
        // applied or an exception was handled.
        return null;
    }

}
