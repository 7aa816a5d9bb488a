/*
 * Defines what a scanner back end must provide. That covers the activity and permission callbacks
 * forwarded to it, support, version and authorisation queries, starting a scan either in its own
 * activity or inside a viewport rectangle, stopping it, and decoding a single bitmap synchronously
 * or asynchronously.
 */
package com.elsarix.extension.scanner;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.json.JSONArray;

public interface ScannerController
{

    /**
     * ScannerContext forwards lifecycle events through ActivityStateListener, so these methods
     * reach an implementation only if it also implements that interface.
     */
    void onActivityResult( int requestCode, int resultCode, Intent intent );

    void onStart();

    void onRestart();

    void onPause();

    void onResume();

    void onStop();

    void onDestroy();

    void onConfigurationChanged( Configuration newConfig );

    void onRequestPermissionsResult( int requestCode,
                                            String[] permissions,
                                            int[] grantResults );



    ///////////////////////////////////////////////////////////////////////

    void dispose();

    ///////////////////////////////////////////////////////////////////////

    boolean isSupported();
    String getVersion();
    String getAlgorithm();



    ///////////////////////////////////////////////////////////////////////

    boolean isCameraAvailable();
    String authorisationStatus();
    boolean hasAuthorisation();
    boolean requestAuthorisation();



    ///////////////////////////////////////////////////////////////////////

    boolean isScanning();
    boolean startScanActivity( ScannerOptions scanOptions, ActivityOptions activityOptions, CameraOptions cameraOptions );
    /**
     * Unlike startScanActivity, this takes viewport options instead of activity options, and
     * setScanViewport can later move the rectangle.
     */
    boolean startScanInViewport( ScannerOptions scanOptions, ViewportOptions viewportOptions, CameraOptions cameraOptions );
    boolean setScanViewport( Rect viewport );
    boolean stopScan();
    void setScanBitmapOptions( ScannerOptions options );

    /**
     * scanBitmap returns its results directly as a JSONArray, while scanBitmapAsync returns a
     * String.
     */
    JSONArray scanBitmap( Bitmap bitmap );
    String scanBitmapAsync( Bitmap bitmap );


}
