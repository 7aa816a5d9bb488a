package com.elsarix.extension.scanner.events;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Data of the scanner's status events, as JSON.
 */
public class ScannerEvent
{

    /**
     * A found code: the object that MLKitUtils.barcodeToJSON or ZBarUtils.symbolToJSON gives.
     */
    public static String formatForEvent( JSONObject code )
    {
        return code.toString();
    }


    public static String formatForErrorEvent( String message, int code )
    {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put( "message", message );
        data.put( "code", code );
        return new JSONObject( data ).toString();
    }

}
