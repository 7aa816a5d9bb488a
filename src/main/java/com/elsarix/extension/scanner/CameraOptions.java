/*
 * Holds which camera to start with, the torch mode and the refocus interval for a scan. It moves
 * these between the ActionScript object, an Intent and the scan activity, with the same three
 * methods as the other option classes.
 */
package com.elsarix.extension.scanner;

import android.content.Intent;

import com.adobe.fre.FREObject;
import com.elsarix.core.utils.FREUtils;

public class CameraOptions
{
    /**
     * camera and torchMode hold these plain strings; nothing in this class checks that a value is
     * one of them.
     */
    public static final String CAMERA_FRONT = "front";
    public static final String CAMERA_REAR = "rear";

    public static final String TORCH_OFF = "off";
    public static final String TORCH_ON = "on";
    public static final String TORCH_AUTO = "auto";


    /**
     * Which camera to start with
     */
    public String camera = CAMERA_REAR;

    /**
     * Torch mode
     */
    public String torchMode = TORCH_AUTO;

    /**
     * Refocus interval
     */
    public double refocusInterval = 0.0;




    public void applyToIntent( Intent i )
    {
        i.putExtra( "camera", camera );
        i.putExtra( "torchMode", torchMode );
        i.putExtra( "refocusInterval", refocusInterval );
    }



    public static CameraOptions fromIntent( Intent i )
    {
        CameraOptions options = new CameraOptions();
        // getStringExtra has no default, so an absent extra leaves camera or torchMode null rather
        // than rear or auto.
        options.camera = i.getStringExtra( "camera" );
        options.torchMode = i.getStringExtra( "torchMode" );
        // The refocus interval keeps 0.0 when the intent carries no value.
        options.refocusInterval = i.getDoubleExtra( "refocusInterval", options.refocusInterval );
        return options;
    }



    /**
     * From the ActionScript object; a field it does not set keeps its default.
     */
    public static CameraOptions fromFREObject( FREObject o )
    {
        CameraOptions options = new CameraOptions();
        options.camera = FREUtils.getPropertyAsString( o, "camera", options.camera );
        options.torchMode = FREUtils.getPropertyAsString( o, "torchMode", options.torchMode );
        options.refocusInterval = FREUtils.getPropertyAsDouble( o, "refocusInterval", options.refocusInterval );
        return options;
    }


}
