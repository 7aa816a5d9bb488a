/*
 * Holds the symbologies to decode and the x and y scan density. It moves them from the
 * ActionScript object to an Intent and back, like the other option classes.
 */
package com.elsarix.extension.scanner;

import android.content.Intent;

import com.adobe.fre.FREObject;
import com.elsarix.core.utils.FREUtils;

public class ScannerOptions
{
    /**
     * The symbologies to scan for.
     */
    public int[] symbologies;

    /**
     * The x and y scan density values.
     */
    public int x_density = 3;
    /**
     * Both densities default to 3 on every path, since fromIntent and fromFREObject pass the
     * current value as the fallback.
     */
    public int y_density = 3;






    public void applyToIntent( Intent i )
    {
        i.putExtra( "symbologies", symbologies );
        i.putExtra( "x_density", x_density );
        i.putExtra( "y_density", y_density );
    }



    public static ScannerOptions fromIntent( Intent i )
    {
        ScannerOptions options = new ScannerOptions();
        options.symbologies = i.getIntArrayExtra( "symbologies" );
        options.x_density = i.getIntExtra( "x_density", options.x_density );
        options.y_density = i.getIntExtra( "y_density", options.y_density );
        return options;
    }



    /**
     * From the ActionScript object; a field it does not set keeps its default.
     */
    public static ScannerOptions fromFREObject( FREObject o )
    {
        ScannerOptions options = new ScannerOptions();
        options.symbologies = FREUtils.getPropertyAsIntArray( o, "symbologies", options.symbologies );
        options.x_density = FREUtils.getPropertyAsInt( o, "x_density", options.x_density );
        options.y_density = FREUtils.getPropertyAsInt( o, "y_density", options.y_density );
        return options;
    }

}
