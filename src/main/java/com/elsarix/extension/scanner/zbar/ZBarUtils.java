/*
 * Turns a decoded ZBar Symbol into a JSONObject with its data, symbology type, bounds as a
 * comma-separated string, and an orientation label. formatOrientation maps codes 0 to 3 to up,
 * right, down and left; any other value maps to "orientation:unknown".
 */
package com.elsarix.extension.scanner.zbar;

import java.util.Locale;

import net.sourceforge.zbar.Symbol;

import org.json.JSONObject;

public class 
ZBarUtils
{

    public static final String TAG = "ZBarUtils";
    
    
    public static String 
    formatOrientation(int orientation)
    {
        String o = "orientation:unknown";
        switch (orientation)
        {
            case 0:
                o = "orientation:up";
                break;
                
            case 1:
                o = "orientation:right";
                break;
                
            case 2:
                o = "orientation:down";
                break;
                
            case 3:
                o = "orientation:left";
                break;
        }
        return o;
    }

    
    
    public static JSONObject
    symbolToJSON( Symbol sym )
    {
        int bounds[] = sym.getBounds();
        // Locale.US keeps ASCII digits in every locale. Example: bounds {5, 10, 200, 80} become
        // "5,10,200,80".
        String bds = String.format( Locale.US, "%d,%d,%d,%d", bounds[0], bounds[1], bounds[2], bounds[3] );
        
        JSONObject symbol = new JSONObject();
        try {
            // putOpt skips null values, so a symbol with null data produces no "data" key.
            symbol.putOpt( "data", sym.getData() );
            symbol.putOpt( "symbologyType", sym.getType() );
            symbol.putOpt( "bounds", bds );
            symbol.putOpt( "orientation", ZBarUtils.formatOrientation( sym.getOrientation() ));
        }
        catch (Exception e) {}
        
        return symbol;
    }

    
}
