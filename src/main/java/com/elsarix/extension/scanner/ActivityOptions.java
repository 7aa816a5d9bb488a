/*
 * Carries the colours, texts and flags for the scan activity between the ActionScript object, an
 * Intent and the activity itself. fromFREObject builds an instance from the ActionScript side.
 * applyToIntent writes the values as extras keyed by the field names, and fromIntent reads them
 * back on the receiving side.
 */
package com.elsarix.extension.scanner;

import android.content.Intent;
import android.graphics.Bitmap;

import com.adobe.fre.FREObject;
import com.elsarix.core.utils.FREUtils;

public class ActivityOptions
{
    /**
     * DEFAULT_TEXT_COLOUR and DEFAULT_COLOUR are declared further down, but static fields are set
     * when the class loads, before any instance exists. These defaults therefore pick up their
     * values.
     */
    public int textColour = DEFAULT_TEXT_COLOUR;
    public int colour = DEFAULT_COLOUR;
    //
    public String heading = "";
    public String message = "";
    public String cancelLabel = "Cancel";
    //
    public Bitmap overlay = null;
    public boolean overlayAutoScale = false;
    //
    public boolean singleResult = false;



    public void applyToIntent( Intent i )
    {
        i.putExtra( "colour", colour );
        i.putExtra( "textColour", textColour );
        i.putExtra( "heading", heading );
        i.putExtra( "message", message );
        i.putExtra( "cancelLabel", cancelLabel );

        i.putExtra( "overlayAutoScale", overlayAutoScale );
        i.putExtra( "singleResult", singleResult );
    }



    public static ActivityOptions fromIntent( Intent i )
    {
        ActivityOptions options = new ActivityOptions();
        // getIntExtra falls back to the instance's default colour when the extra is absent.
        options.colour = i.getIntExtra( "colour", options.colour );
        options.textColour = i.getIntExtra( "textColour", options.textColour );
        // getStringExtra takes no default, so an absent extra leaves these three text fields null
        // instead of their initial values.
        options.heading = i.getStringExtra( "heading" );
        options.message = i.getStringExtra( "message" );
        options.cancelLabel = i.getStringExtra( "cancelLabel" );
        options.overlayAutoScale = i.getBooleanExtra( "overlayAutoScale", options.overlayAutoScale );
        options.singleResult = i.getBooleanExtra( "singleResult", options.singleResult );
        return options;
    }



    /**
     * From the ActionScript object; a field it does not set keeps its default. Colours are
     * 0xRRGGBB.
     */
    public static ActivityOptions fromFREObject( FREObject o )
    {
        ActivityOptions options = new ActivityOptions();
        options.colour = FREUtils.getPropertyAsInt( o, "colour", options.colour );
        options.textColour = FREUtils.getPropertyAsInt( o, "textColour", options.textColour );
        options.heading = FREUtils.getPropertyAsString( o, "heading", options.heading );
        options.message = FREUtils.getPropertyAsString( o, "message", options.message );
        options.cancelLabel = FREUtils.getPropertyAsString( o, "cancelLabel", options.cancelLabel );
        options.overlayAutoScale = FREUtils.getPropertyAsBoolean( o, "overlayAutoScale", options.overlayAutoScale );
        options.singleResult = FREUtils.getPropertyAsBoolean( o, "singleResult", options.singleResult );
        return options;
    }



    /**
     * These defaults are public and not final. Changing them affects only instances created
     * afterwards.
     */
    public static int DEFAULT_COLOUR = 0x4863A0;

    public static int DEFAULT_TEXT_COLOUR = 0xFFFFFF;

}
