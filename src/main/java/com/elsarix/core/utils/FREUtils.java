/*
 * Converts values that AIR passes to extension functions into Java types, and adds native views to
 * the AIR activity. Each property getter wraps the AIR read in a catch-all, so a missing property,
 * a null object or a value of the wrong type returns the caller's default. getFREObjectAsRect
 * builds on getPropertyAsDouble, so a missing field becomes zero. getFREObjectAsBitmap keeps the
 * BitmapData acquired while it reads and releases it in finally.
 */
package com.elsarix.core.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREObject;

import java.nio.IntBuffer;

/**
 * Reads ActionScript values handed to extension functions, and places native views over the AIR
 * content.
 */
public class FREUtils
{

    /**
     * Adds the view to the AIR activity's content, above the AIR stage.
     */
    public static void addViewToAIR( IExtensionContext context, View view, ViewGroup.LayoutParams params )
    {
        // android.R.id.content is the frame that holds the activity's content. A view added to it
        // last is drawn after, and so over, the views already there.
        ViewGroup content = context.getActivity().findViewById( android.R.id.content );
        content.addView( view, params );
    }



    //
    //  Properties of an ActionScript object; an unset property or one of another type gives the
    //  default value
    //

    public static String getPropertyAsString( FREObject object, String name, String defaultValue )
    {
        // Any exception, whether from a null object, a missing property or a failed getAsString,
        // falls back to the default.
        try { return object.getProperty( name ).getAsString(); }
        catch (Exception e) { return defaultValue; }
    }


    public static int getPropertyAsInt( FREObject object, String name, int defaultValue )
    {
        try { return object.getProperty( name ).getAsInt(); }
        catch (Exception e) { return defaultValue; }
    }


    public static double getPropertyAsDouble( FREObject object, String name, double defaultValue )
    {
        try { return object.getProperty( name ).getAsDouble(); }
        catch (Exception e) { return defaultValue; }
    }


    public static boolean getPropertyAsBoolean( FREObject object, String name, boolean defaultValue )
    {
        try { return object.getProperty( name ).getAsBool(); }
        catch (Exception e) { return defaultValue; }
    }


    /**
     * An Array or Vector of int
     */
    public static int[] getPropertyAsIntArray( FREObject object, String name, int[] defaultValue )
    {
        try
        {
            // A property that is not an array fails this cast and returns the default. An element
            // that is not an int does the same, so one bad element loses the whole array.
            FREArray array = (FREArray) object.getProperty( name );
            int[] values = new int[ (int) array.getLength() ];
            for (int i = 0; i < values.length; i++)
            {
                values[i] = array.getObjectAt( i ).getAsInt();
            }
            return values;
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }


    /**
     * A flash.geom.Rectangle
     */
    public static Rect getFREObjectAsRect( FREObject object )
    {
        // Doubles are truncated toward zero: an x of 10.7 becomes 10 and a width of 20.9 becomes
        // 20.
        int x = (int) getPropertyAsDouble( object, "x", 0 );
        int y = (int) getPropertyAsDouble( object, "y", 0 );
        int width = (int) getPropertyAsDouble( object, "width", 0 );
        int height = (int) getPropertyAsDouble( object, "height", 0 );
        // Rect takes right and bottom, not a size: x 0, y 100, width 320, height 240 gives Rect(0,
        // 100, 320, 340).
        return new Rect( x, y, x + width, y + height );
    }


    /**
     * A copy of a BitmapData's pixels
     */
    public static Bitmap getFREObjectAsBitmap( FREObject object )
    {
        // Anything but a BitmapData throws ClassCastException here, before acquire, so there is
        // nothing to release.
        FREBitmapData bitmapData = (FREBitmapData) object;
        bitmapData.acquire();
        try
        {
            int width = bitmapData.getWidth();
            int height = bitmapData.getHeight();
            // The stride is the number of pixels per row in AIR's buffer and can be larger than
            // the width. That is why each row is copied on its own, from y * stride into y *
            // width.
            int stride = bitmapData.getLineStride32();
            IntBuffer bits = bitmapData.getBits().asIntBuffer();
            // Example: with width 3 and stride 4, row 1 is read from buffer index 4 into pixels 3
            // to 5.
            int[] pixels = new int[ width * height ];
            for (int y = 0; y < height; y++)
            {
                bits.position( y * stride );
                bits.get( pixels, y * width, width );
            }
            // The pixels are copied into a new Bitmap, so it stays valid after release.
            return Bitmap.createBitmap( pixels, width, height, Bitmap.Config.ARGB_8888 );
        }
        finally
        {
            // Runs even when a read throws, so the BitmapData is never left acquired.
            bitmapData.release();
        }
    }

}
