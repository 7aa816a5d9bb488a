/*
 * Stand-in for ML Kit (com.google.mlkit), whose barcode decoder is an Android-native library that
 * cannot load here: an image to scan, kept as the ZXing luminance source that BarcodeScanner
 * decodes. The rotation is not applied: ZXing reads 2D codes at any rotation and, trying harder,
 * 1D codes turned a quarter.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.media.Image;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;

import java.nio.ByteBuffer;

public class InputImage
{
    private final LuminanceSource _luminance;


    private InputImage( LuminanceSource luminance )
    {
        _luminance = luminance;
    }


    public static InputImage fromBitmap( Bitmap bitmap, int rotationDegrees )
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[ width * height ];
        bitmap.getPixels( pixels, 0, width, 0, 0, width, height );
        return new InputImage( new RGBLuminanceSource( width, height, pixels ) );
    }


    /**
     * A YUV_420_888 camera frame: its first plane holds the luminance.
     */
    public static InputImage fromMediaImage( Image image, int rotationDegrees )
    {
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        byte[] data = new byte[ rowStride * image.getHeight() ];
        buffer.get( data, 0, Math.min( data.length, buffer.remaining() ) );
        return new InputImage(
                new PlanarYUVLuminanceSource( data, rowStride, image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false ) );
    }


    /**
     * The stand-in's own: what BarcodeScanner decodes.
     */
    public LuminanceSource getLuminanceSource()
    {
        return _luminance;
    }
}
