/*
 * Stand-in for the Adobe AIR runtime (the host program): an ActionScript value handed to or returned
 * from an extension function. It holds an int, Number, Boolean or String, or an object of a named
 * class whose properties are set and read by name. A missing property reads as null here; a value
 * read as the wrong type throws ClassCastException.
 */
package com.adobe.fre;

import java.util.HashMap;
import java.util.Map;

public class FREObject
{
    private final Object _value;
    private final Map<String, FREObject> _properties = new HashMap<String, FREObject>();


    protected FREObject( Object value )
    {
        _value = value;
    }


    public static FREObject newObject( int value )
    {
        return new FREObject( value );
    }

    public static FREObject newObject( double value )
    {
        return new FREObject( value );
    }

    public static FREObject newObject( boolean value )
    {
        return new FREObject( value );
    }

    public static FREObject newObject( String value )
    {
        return new FREObject( value );
    }

    /**
     * A new instance of the ActionScript class named, such as "Object" or "flash.geom.Rectangle",
     * whose properties start unset.
     */
    public static FREObject newObject( String className, FREObject[] constructorArgs )
    {
        return new FREObject( className );
    }


    public int getAsInt()
    {
        return ((Number) _value).intValue();
    }

    public double getAsDouble()
    {
        return ((Number) _value).doubleValue();
    }

    public boolean getAsBool()
    {
        return (Boolean) _value;
    }

    public String getAsString()
    {
        return (String) _value;
    }


    public FREObject getProperty( String propertyName )
    {
        return _properties.get( propertyName );
    }

    public void setProperty( String propertyName, FREObject propertyValue )
    {
        _properties.put( propertyName, propertyValue );
    }
}
