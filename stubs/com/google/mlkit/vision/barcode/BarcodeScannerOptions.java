/*
 * Stand-in for ML Kit (com.google.mlkit): the formats a BarcodeScanner looks for, Barcode's format
 * flags OR-ed together; 0 (FORMAT_ALL_FORMATS) is every format.
 */
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions
{
    private final int _formats;


    private BarcodeScannerOptions( int formats )
    {
        _formats = formats;
    }


    int getFormats()
    {
        return _formats;
    }


    public static class Builder
    {
        private int _formats = 0;


        public Builder setBarcodeFormats( int format, int... moreFormats )
        {
            _formats = format;
            for (int f : moreFormats)
            {
                _formats |= f;
            }
            return this;
        }

        public BarcodeScannerOptions build()
        {
            return new BarcodeScannerOptions( _formats );
        }
    }
}
