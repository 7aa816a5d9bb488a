/*
 * Starts a camera scan drawn over the AIR content inside a rectangle, from the scanner options, a
 * flash.geom.Rectangle and the camera options.
 */
package com.elsarix.extension.scanner.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.core.utils.FREUtils;
import com.elsarix.extension.scanner.CameraOptions;
import com.elsarix.extension.scanner.ScannerContext;
import com.elsarix.extension.scanner.ScannerOptions;
import com.elsarix.extension.scanner.ViewportOptions;
import com.elsarix.extension.scanner.utils.Errors;

public class StartScanInViewportFunction implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        try
        {
            // Only the frame of the viewport options is set from the arguments; every other field
            // keeps what the constructor gives it.
            ViewportOptions viewport = new ViewportOptions();
            // Example: x 10, y 20, width 100, height 50 becomes Rect(10, 20, 110, 70). A missing
            // rectangle field reads as 0.
            viewport.frame = FREUtils.getFREObjectAsRect( args[1] );
            // The ML Kit controller answers false with no camera or while any scan runs, otherwise
            // whatever its viewport view's startScan answers.
            return FREObject.newObject( ((ScannerContext) context).controller().startScanInViewport(
                    ScannerOptions.fromFREObject( args[0] ),
                    viewport,
                    CameraOptions.fromFREObject( args[2] ) ));
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        return null;
    }

}
