/*
 * Stand-in for the Adobe AIR runtime (the host program): an ActionScript Array or Vector.
 */
package com.adobe.fre;

public class FREArray extends FREObject
{
    private final FREObject[] _elements;


    private FREArray( int numElements )
    {
        super( "Array" );
        _elements = new FREObject[ numElements ];
    }


    public static FREArray newArray( int numElements )
    {
        return new FREArray( numElements );
    }


    public long getLength()
    {
        return _elements.length;
    }

    public FREObject getObjectAt( long index )
    {
        return _elements[ (int) index ];
    }

    public void setObjectAt( long index, FREObject value )
    {
        _elements[ (int) index ] = value;
    }
}
