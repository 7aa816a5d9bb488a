/*
 * Stand-in for ML Kit (com.google.mlkit): a barcode that BarcodeScanner found. The formats are bit
 * flags; FORMAT_ALL_FORMATS (0) asks for every format and FORMAT_UNKNOWN (-1) is none.
 */
package com.google.mlkit.vision.barcode.common;

import android.graphics.Rect;

/**
 * Unlike ML Kit's Barcode, this one holds only the raw value, format and box: no display value,
 * value type, corner points or parsed contents.
 */
public class Barcode
{
    public static final int FORMAT_UNKNOWN     = -1;
    public static final int FORMAT_ALL_FORMATS = 0;
    public static final int FORMAT_CODE_128    = 1;
    public static final int FORMAT_CODE_39     = 2;
    public static final int FORMAT_CODE_93     = 4;
    public static final int FORMAT_CODABAR     = 8;
    public static final int FORMAT_DATA_MATRIX = 16;
    public static final int FORMAT_EAN_13      = 32;
    public static final int FORMAT_EAN_8       = 64;
    public static final int FORMAT_ITF         = 128;
    public static final int FORMAT_QR_CODE     = 256;
    public static final int FORMAT_UPC_A       = 512;
    public static final int FORMAT_UPC_E       = 1024;
    public static final int FORMAT_PDF417      = 2048;
    public static final int FORMAT_AZTEC       = 4096;


    private final String _rawValue;
    private final int    _format;
    private final Rect   _boundingBox;


    public Barcode( String rawValue, int format, Rect boundingBox )
    {
        _rawValue = rawValue;
        _format = format;
        _boundingBox = boundingBox;
    }


    public String getRawValue()
    {
        return _rawValue;
    }

    public int getFormat()
    {
        return _format;
    }

    public Rect getBoundingBox()
    {
        return _boundingBox;
    }
}
