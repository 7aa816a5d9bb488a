/*
 * Stand-in for ZBar's Android binding (net.sourceforge.zbar): a decoded symbol, with ZBar's symbol
 * type number, its bounds as x, y, width, height, and ZBar's orientation (0 up, 1 right, 2 down,
 * 3 left, -1 unknown).
 */
package net.sourceforge.zbar;

public class Symbol
{
    /**
     * No symbology: in ImageScanner.setConfig, every symbology
     */
    public static final int NONE = 0;


    private final String    _data;
    private final int       _type;
    private final int[]     _bounds;
    private final int       _orientation;


    Symbol( String data, int type, int[] bounds, int orientation )
    {
        _data = data;
        _type = type;
        _bounds = bounds;
        _orientation = orientation;
    }


    public String getData()
    {
        return _data;
    }


    public int getType()
    {
        return _type;
    }


    public int[] getBounds()
    {
        return _bounds;
    }


    public int getOrientation()
    {
        return _orientation;
    }
}
