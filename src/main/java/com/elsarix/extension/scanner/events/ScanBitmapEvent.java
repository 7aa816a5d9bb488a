/*
 * Builds the JSON text for the events that end a scanBitmapAsync request.
 */
package com.elsarix.extension.scanner.events;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Data of the scanBitmapComplete and scanBitmapError events, as JSON carrying the request id that
 * scanBitmapAsync returned.
 */
public class ScanBitmapEvent
{

    public static String formatForEvent( String requestId, JSONArray codes )
    {
        // A LinkedHashMap keeps the keys in insertion order as they are handed to JSONObject.
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put( "requestId", requestId );
        data.put( "codes", codes );
        return new JSONObject( data ).toString();
    }


    /**
     * code is chosen by the caller. The ML Kit controller passes 1 when a camera scan is running
     * and 0 for other failures.
     */
    public static String formatForErrorEvent( String requestId, String message, int code )
    {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put( "requestId", requestId );
        data.put( "message", message );
        data.put( "code", code );
        return new JSONObject( data ).toString();
    }

}
