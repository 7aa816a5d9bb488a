/*
 * Stand-in for ML Kit (com.google.mlkit): creates barcode scanners.
 */
package com.google.mlkit.vision.barcode;

public class BarcodeScanning
{
    public static BarcodeScanner getClient( BarcodeScannerOptions options )
    {
        return new BarcodeScanner( options );
    }
}
