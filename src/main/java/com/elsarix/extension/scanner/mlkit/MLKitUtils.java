package com.elsarix.extension.scanner.mlkit;

import android.graphics.Rect;

import com.google.mlkit.vision.barcode.common.Barcode;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Maps between the scanner's symbologies, numbered as ZBar's symbol types, and ML Kit's barcode
 * formats, and turns ML Kit barcodes into JSON.
 */
public class
MLKitUtils
{

    public static final String TAG = "MLKitUtils";


    /**
     * ZBar symbol types, the numbers in ScannerOptions.symbologies. The first type of a format is
     * the one that barcodeToJSON gives.
     */
    private static final int[][] SYMBOLOGIES = {
            // { ZBar symbol type, ML Kit format }
            { 8,   Barcode.FORMAT_EAN_8 },
            { 9,   Barcode.FORMAT_UPC_E },
            { 12,  Barcode.FORMAT_UPC_A },
            { 13,  Barcode.FORMAT_EAN_13 },
            { 10,  Barcode.FORMAT_EAN_13 },     // ISBN-10, printed as an EAN-13
            { 14,  Barcode.FORMAT_EAN_13 },     // ISBN-13, an EAN-13
            { 25,  Barcode.FORMAT_ITF },
            { 38,  Barcode.FORMAT_CODABAR },
            { 39,  Barcode.FORMAT_CODE_39 },
            { 57,  Barcode.FORMAT_PDF417 },
            { 64,  Barcode.FORMAT_QR_CODE },
            { 93,  Barcode.FORMAT_CODE_93 },
            { 128, Barcode.FORMAT_CODE_128 },
    };

    /**
     * ZBar's symbol type for "none"
     */
    private static final int SYMBOLOGY_NONE = 0;



    /**
     * The ML Kit format of a ZBar symbol type, or -1 (Barcode.FORMAT_UNKNOWN) where ML Kit has none.
     */
    public static int
    symbologyToBarcodeFormat( int symbology )
    {
        for (int[] pair : SYMBOLOGIES)
        {
            if (pair[0] == symbology)
            {
                return pair[1];
            }
        }
        return Barcode.FORMAT_UNKNOWN;
    }



    /**
     * The ZBar symbol type of an ML Kit format, or 0 (ZBar's "none") where ZBar has none.
     */
    private static int
    barcodeFormatToSymbology( int format )
    {
        for (int[] pair : SYMBOLOGIES)
        {
            if (pair[1] == format)
            {
                return pair[0];
            }
        }
        return SYMBOLOGY_NONE;
    }



    /**
     * The fields that ZBarUtils.symbolToJSON gives: data, symbologyType, bounds ("x,y,width,height")
     * and orientation, which ML Kit does not report.
     */
    public static JSONObject
    barcodeToJSON( Barcode barcode )
    {
        JSONObject symbol = new JSONObject();
        // putOpt skips null values. Any failure returns the object with only the fields added so
        // far.
        try {
            symbol.putOpt( "data", barcode.getRawValue() );
            symbol.putOpt( "symbologyType", barcodeFormatToSymbology( barcode.getFormat() ) );
            Rect bounds = barcode.getBoundingBox();
            if (bounds != null)
            {
                symbol.putOpt( "bounds", String.format( Locale.US, "%d,%d,%d,%d", bounds.left, bounds.top, bounds.width(), bounds.height() ) );
            }
            symbol.putOpt( "orientation", "orientation:unknown" );
        }
        catch (Exception e) {}

        return symbol;
    }

}
