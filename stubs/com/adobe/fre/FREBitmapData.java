/*
 * Stand-in for the Adobe AIR runtime (the host program): an ActionScript BitmapData. Its pixels are
 * 32-bit ARGB values, one line of getLineStride32() values after another, in the buffer that
 * getBits() gives between acquire() and release().
 */
package com.adobe.fre;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FREBitmapData extends FREObject
{
    private final int        _width;
    private final int        _height;
    private final ByteBuffer _bits;
    private       boolean    _acquired = false;


    private FREBitmapData( int width, int height, int fillColour )
    {
        super( "flash.display.BitmapData" );
        _width = width;
        _height = height;
        _bits = ByteBuffer.allocateDirect( width * height * 4 ).order( ByteOrder.nativeOrder() );
        for (int i = 0; i < width * height; i++)
        {
            _bits.putInt( fillColour );
        }
        _bits.rewind();
    }


    /**
     * fillColour holds the alpha, red, green and blue bytes; an opaque bitmap ignores the alpha.
     */
    public static FREBitmapData newBitmapData( int width, int height, boolean transparent, Byte[] fillColour )
    {
        int alpha = transparent ? (fillColour[0] & 0xFF) : 0xFF;
        int argb = (alpha << 24) | ((fillColour[1] & 0xFF) << 16) | ((fillColour[2] & 0xFF) << 8) | (fillColour[3] & 0xFF);
        return new FREBitmapData( width, height, argb );
    }


    public void acquire()
    {
        _acquired = true;
    }

    public void release()
    {
        _acquired = false;
    }


    public int getWidth()
    {
        return _width;
    }

    public int getHeight()
    {
        return _height;
    }

    public int getLineStride32()
    {
        return _width;
    }

    public ByteBuffer getBits()
    {
        if (!_acquired)
        {
            throw new IllegalStateException( "BitmapData not acquired" );
        }
        _bits.rewind();
        return _bits;
    }
}
