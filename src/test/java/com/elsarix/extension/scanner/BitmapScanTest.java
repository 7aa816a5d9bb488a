/*
 * Most tests here draw a real barcode into a pixel array, wrap it as AIR bitmap data through
 * AirHost, and call the extension's functions by name, as ActionScript would. The exception is one
 * plain white bitmap. A synchronous scan answers with a string holding a JSON array, which the
 * scanBitmap helper parses. scanBitmapAsync answers at once with a request id, and later
 * dispatches a completion or error event whose JSON carries that same id. Options set with
 * setScanBitmapOptions limit which symbologies a later scan looks for, and a running camera scan
 * makes both kinds of bitmap scan refuse.
 */
package com.elsarix.extension.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adobe.fre.FREBitmapData;
import com.google.zxing.BarcodeFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * setScanBitmapOptions, scanBitmap and scanBitmapAsync, through the context's functions, on bitmaps
 * that hold real codes drawn by ZXing's encoder.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapScanTest
{
    // ZBar symbol types
    private static final int QRCODE = 64;
    private static final int CODE128 = 128;

    /**
     * JUnit creates a new instance for each test method, so every test gets its own host, which
     * close releases after the test.
     */
    private final AirHost host = new AirHost();

    @After
    public void close()
    {
        host.close();
    }


    /**
     * Encodes contents in the given format as width x height pixels and wraps them as bitmap data
     * of the same size, so both calls must agree on the dimensions.
     */
    private static FREBitmapData code( BarcodeFormat format, String contents, int width, int height ) throws Exception
    {
        return AirHost.bitmapData( AirHost.codePixels( format, contents, width, height ), width, height );
    }


    private JSONArray scanBitmap( FREBitmapData bitmapData ) throws Exception
    {
        // Parsing the answer here makes an answer that is not a JSON array fail the test with a
        // JSONException rather than a wrong count.
        return new JSONArray( host.call( "scanBitmap", bitmapData ).getAsString() );
    }


    @Test
    public void scanBitmapReturnsTheCodeFound() throws Exception
    {
        // Set before the scan so that it limits the scan to QR codes.
        host.call( "setScanBitmapOptions", AirHost.object( "symbologies", new int[] { QRCODE } ) );

        JSONArray codes = scanBitmap( code( BarcodeFormat.QR_CODE, "hello scanner", 200, 200 ) );

        assertEquals( 1, codes.length() );
        JSONObject code = codes.getJSONObject( 0 );
        assertEquals( "hello scanner", code.getString( "data" ) );
        assertEquals( QRCODE, code.getInt( "symbologyType" ) );
        // Only the shape is checked: four comma-separated whole numbers, not their values.
        assertTrue( code.getString( "bounds" ).matches( "\\d+,\\d+,\\d+,\\d+" ) );
        // A still bitmap reports orientation:unknown, where a ZBar camera frame reports
        // orientation:up.
        assertEquals( "orientation:unknown", code.getString( "orientation" ) );
    }


    @Test
    public void scanBitmapAsyncReturnsARequestIdThenCompletesWithTheCodes() throws Exception
    {
        // No options are set first, yet a Code 128 code is expected to be found.
        String requestId = host.call( "scanBitmapAsync", code( BarcodeFormat.CODE_128, "ASYNC-128", 300, 80 ) ).getAsString();

        // The event's data is JSON holding the request id and the codes array, and matching the id
        // ties this completion to the call above.
        JSONObject event = new JSONObject( host.waitForEvent( "scanner:scanBitmapComplete" ) );
        assertEquals( requestId, event.getString( "requestId" ) );
        JSONArray codes = event.getJSONArray( "codes" );
        assertEquals( 1, codes.length() );
        assertEquals( "ASYNC-128", codes.getJSONObject( 0 ).getString( "data" ) );
        assertEquals( CODE128, codes.getJSONObject( 0 ).getInt( "symbologyType" ) );
    }


    @Test
    public void symbologiesThatLeaveTheCodesFormatOutFindNothing() throws Exception
    {
        host.call( "setScanBitmapOptions", AirHost.object( "symbologies", new int[] { CODE128 } ) );

        // A QR code scanned with only Code 128 enabled gives an empty array, not an error.
        assertEquals( 0, scanBitmap( code( BarcodeFormat.QR_CODE, "left out", 200, 200 ) ).length() );
    }


    @Test
    public void aBitmapWithNoCodeGivesAnEmptyArray() throws Exception
    {
        // All bits set, which is opaque white in ARGB, so there is nothing to decode.
        int[] white = new int[ 100 * 100 ];
        java.util.Arrays.fill( white, 0xFFFFFFFF );

        assertEquals( 0, scanBitmap( AirHost.bitmapData( white, 100, 100 ) ).length() );
    }


    @Test
    public void bitmapScansAreRefusedWhileACameraScanRuns() throws Exception
    {
        // A camera is needed, or startScanActivity would return false and no scan would be
        // running.
        AirHost.giveBackCamera();
        assertTrue( host.call( "startScanActivity", AirHost.object(), AirHost.object(), AirHost.object() ).getAsBool() );
        FREBitmapData bitmapData = code( BarcodeFormat.QR_CODE, "busy", 200, 200 );

        // The synchronous call still answers with an array, empty here, and reports the refusal
        // separately as an extension:error event.
        assertEquals( 0, scanBitmap( bitmapData ).length() );
        assertEquals( "scan in progress", host.waitForEvent( "extension:error" ) );

        String requestId = host.call( "scanBitmapAsync", bitmapData ).getAsString();
        JSONObject error = new JSONObject( host.waitForEvent( "scanner:scanBitmapError" ) );
        assertEquals( requestId, error.getString( "requestId" ) );
        // The async refusal comes as a scanBitmapError event carrying the request id, code 1 and
        // the same message as the synchronous refusal.
        assertEquals( 1, error.getInt( "code" ) );
        assertEquals( "scan in progress", error.getString( "message" ) );
    }
}
