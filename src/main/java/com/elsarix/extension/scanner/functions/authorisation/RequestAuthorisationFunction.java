/*
 * Asks Android for the scanner's permissions through the AIR activity.
 */
package com.elsarix.extension.scanner.functions.authorisation;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.scanner.ScannerContext;
import com.elsarix.extension.scanner.utils.Errors;

public class RequestAuthorisationFunction implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        try
        {
            // The answer is true once the request is made, not once it is granted. The user's
            // choice shows up later through authorisationStatus or hasAuthorisation.
            return FREObject.newObject( ((ScannerContext) context).controller().requestAuthorisation() );
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        return null;
    }

}
