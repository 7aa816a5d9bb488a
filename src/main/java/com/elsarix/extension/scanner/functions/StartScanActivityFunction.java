/*
 * Starts a full-screen camera scan from three ActionScript objects: the scanner, activity and
 * camera options.
 */
package com.elsarix.extension.scanner.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.scanner.ActivityOptions;
import com.elsarix.extension.scanner.CameraOptions;
import com.elsarix.extension.scanner.ScannerContext;
import com.elsarix.extension.scanner.ScannerOptions;
import com.elsarix.extension.scanner.utils.Errors;

public class StartScanActivityFunction implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        try
        {
            // All three options are read, in argument order, before the controller is called. With
            // the ML Kit controller the answer is false when there is no camera or a scan is
            // already running, and true once the screen is launched. If an argument is missing,
            // the exception goes to Errors and the answer is null.
            return FREObject.newObject( ((ScannerContext) context).controller().startScanActivity(
                    ScannerOptions.fromFREObject( args[0] ),
                    ActivityOptions.fromFREObject( args[1] ),
                    CameraOptions.fromFREObject( args[2] ) ));
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        return null;
    }

}
