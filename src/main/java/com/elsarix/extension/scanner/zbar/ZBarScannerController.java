/*
 * Drives barcode scanning through the ZBar library in three ways: it launches a separate scan
 * activity, embeds a camera preview view in the current activity, or decodes a single Bitmap on
 * the calling thread. _scanActivityInProgress and _scannerView together define isScanning(), and
 * that check blocks any new start and any bitmap scan while either live mode is running.
 * stopScan() ends whichever mode is active: it broadcasts a stop request to the activity, or it
 * tears down the embedded view. Activity results and lifecycle calls are forwarded here, and from
 * here to the view. Bitmap scans share one ImageScanner, which setScanBitmapOptions configures; if
 * that was never called, the scanner is created with library defaults on first use.
 */
package com.elsarix.extension.scanner.zbar;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.auth.Authorisation;
import com.elsarix.core.utils.FREUtils;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.scanner.ActivityOptions;
import com.elsarix.extension.scanner.CameraOptions;
import com.elsarix.extension.scanner.ScannerController;
import com.elsarix.extension.scanner.ScannerOptions;
import com.elsarix.extension.scanner.ViewportOptions;
import com.elsarix.extension.scanner.events.ExtensionEvent;
import com.elsarix.extension.scanner.events.ScanBitmapEvent;
import com.elsarix.extension.scanner.utils.Errors;
import com.elsarix.extension.scanner.utils.Logger;

import java.util.ArrayList;
import java.util.UUID;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

import org.json.JSONArray;

public class
ZBarScannerController
        extends ActivityStateListener
        implements ScannerController
{

    private       IExtensionContext _extContext;
    private       Authorisation   _auth;
    /**
     * The camera permission is the only entry, and every authorisation method checks or requests
     * exactly this array.
     */
    private final String[]        _permissions;


    private static final String TAG = ZBarScannerController.class.getSimpleName();


    /**
     * Request code passed to startActivityForResult; onActivityResult acts only on this code, to
     * learn that the scan activity has finished.
     */
    static private final int RC_SCAN_ACTIVITY = 9434521;


    private ZBarScannerView _scannerView = null;
    /**
     * Set when the scan activity is launched and cleared only by stopScan; the embedded view's
     * state is tracked separately through _scannerView.
     */
    private Boolean         _scanActivityInProgress = false;
    /**
     * Used only by scanBitmap and scanBitmapAsync; the embedded view builds its own scanner.
     */
    private ImageScanner    _scanner = null;
    /**
     * Options from the last setScanBitmapOptions call; while this is null, validateImageScanner
     * leaves the scanner at library defaults.
     */
    private ScannerOptions  _scannerOptions = null;



    public
    ZBarScannerController(IExtensionContext context)
    {
        super();

        this._extContext = context;
        _auth = new Authorisation( context );
        _permissions = new String[] {
                Manifest.permission.CAMERA
        };
    }



    @Override
    public String getVersion()
    {
        return "1.8.4";
    }
    
    
    
    @Override
    public String getAlgorithm()
    {
        return "zbar";
    }

    
    
    @Override
    public boolean isSupported()
    {
        return isCameraAvailable();
    }

    
    
    @Override
    public boolean isCameraAvailable()
    {
        // FEATURE_CAMERA_ANY is true for a front, rear or external camera, so isSupported does not
        // depend on which camera the options ask for.
        return _extContext.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    
    
    @Override
    public void dispose()
    {
        // Stopping first removes the embedded preview or asks the scan activity to close before
        // the references are dropped.
        stopScan();
        _scannerView = null;
        _scanner = null;
        _scannerOptions = null;
    }
    
    
    
    //
    //  Authorisation
    //
    
    @Override
    public String authorisationStatus()
    {
        Logger.d( TAG, "authorisationStatus()" );
        // The checks run in order and the first match wins: all granted gives "authorised"; if a
        // rationale should be shown, all denied gives "denied" and anything else gives
        // "should_explain"; if none are denied, "not_determined"; anything left falls through to
        // "denied".
        if (_permissions.length == 0)
        {
            return "unknown";
        }
        else if (_auth.hasPermissions( _permissions ))
        {
            return "authorised";
        }
        else if (_auth.shouldExplainPermissions( _permissions ))
        {
            if (_auth.allDenied( _permissions))
            {
                return "denied";
            }
            else
            {
                return "should_explain";
            }
        }
        else if (!_auth.someDenied( _permissions))
        {
            return "not_determined";
        }

        return "denied";
    }



    @Override
    public boolean hasAuthorisation()
    {
        Logger.d( TAG, "hasAuthorisation()" );
        return _auth.hasPermissions( _permissions );
    }



    @Override
    public boolean requestAuthorisation()
    {
        Logger.d( TAG, "requestAuthorisation()" );
        return _auth.requestPermissions( _permissions );
    }




    //
    //  Scanner
    //
    
    @Override
    public boolean isScanning()
    {
        if (_scannerView != null)
        {
            // Either mode counts as scanning, so a running activity scan blocks a viewport scan,
            // the reverse also holds, and both block bitmap scans.
            return _scanActivityInProgress || _scannerView.isScanning();
        }
        else 
            return _scanActivityInProgress;
    }




    @Override
    public boolean startScanActivity(
            ScannerOptions scannerOptions,
            ActivityOptions activityOptions,
            CameraOptions camera)
    {
        Logger.d( TAG, "startScanActivity( )" );
        
        if (!isSupported() || isScanning())
        {
            return false;
        }

        FREUtils.listViews( (ViewGroup) _extContext.getActivity().findViewById(android.R.id.content), "A" );

        // Set before the activity starts, so a repeated start call made before the result arrives
        // is refused by isScanning.
        _scanActivityInProgress = true;
        Rect scanCropRect = new Rect( );
        Intent intent = new Intent( _extContext.getActivity(), ZBarScannerActivity.class );
        intent.putExtra( "singleResult", activityOptions.singleResult );
        intent.putExtra( "heading", activityOptions.heading );
        intent.putExtra( "message", activityOptions.message );
        intent.putExtra( "cancelLabel", activityOptions.cancelLabel );
        intent.putExtra( "textColour", activityOptions.textColour );
        intent.putExtra( "backgroundColour", activityOptions.colour );
        intent.putExtra( "x_density", scannerOptions.x_density );
        intent.putExtra( "y_density", scannerOptions.y_density );
        intent.putExtra( "symbologies", scannerOptions.symbologies );
        intent.putExtra( "scanCropRect", scanCropRect );
        intent.putExtra( "camera", camera.camera );
        intent.putExtra( "torchMode", camera.torchMode );
        // When the activity finishes, onActivityResult receives RC_SCAN_ACTIVITY and calls
        // stopScan, which clears _scanActivityInProgress.
        _extContext.getActivity().startActivityForResult( intent, RC_SCAN_ACTIVITY );

        return true;
    }
    
    
    
    @Override
    public boolean startScanInViewport(
            ScannerOptions scannerOptions,
            ViewportOptions viewPort,
            CameraOptions camera)
    {
        Logger.d( TAG, "startScanInViewport( )" );

        if (!isSupported() || isScanning())
        {
            return false;
        }

        // An existing view is reused, so the scanner, viewport and camera options given when it
        // was created stay in effect and the new arguments are ignored.
        if (_scannerView == null)
        {
            _scannerView = new ZBarScannerView( _extContext, scannerOptions
                    , viewPort
                    , camera );
        }
        // Returns false if no camera matching the options opens; the view object is still kept in
        // _scannerView.
        return _scannerView.startScan();
    }



    @Override
    public boolean setScanViewport( Rect viewPort )
    {
        Logger.d( TAG, "setScanViewport( %s )", viewPort.toShortString() );
        
        // In activity mode _scannerView is null, so this returns false even though a scan is
        // running.
        if (!isSupported() || !isScanning())
        {
            return false;
        }

        if (_scannerView != null)
        {
            return _scannerView.setScanViewport( viewPort );
        }
        
        return false;
    }

    
    
    @Override
    public boolean stopScan()
    {
        Logger.d( TAG, "stopScan()" );

        boolean response = false;
        if (isSupported() && isScanning())
        {
            if (_scanActivityInProgress)
            {
                // Cleared before broadcasting, so isScanning turns false at once whether or not
                // the activity is still alive to receive the request.
                _scanActivityInProgress = false;
                // Ask the running scan activity to close itself
                Intent i = new Intent( ZBarScannerActivity.STOP_SCAN );
                // Limiting the broadcast to this application's package keeps the stop request from
                // reaching other apps.
                i.setPackage( _extContext.getActivity().getPackageName() );
                _extContext.getActivity().sendBroadcast( i );
                response = true;
            }
            else if (_scannerView != null)
            {
                // The view's own stopScan result is returned; after dispose the view is discarded,
                // so the next viewport scan builds a new one with fresh options.
                response = _scannerView.stopScan();
                _scannerView.dispose();
                _scannerView = null;
            }
        }
        return response;
    }


    
    
    
    private void
    validateImageScanner()
    {
        Logger.d( TAG, "validateImageScanner()" );
        // The scanner is created once and reused, so each call layers settings on the previous
        // ones. When the symbologies list is empty, the enable flags stay as they were. Example:
        // symbologies {A, B} first disables every type through Symbol.NONE, then enables only A
        // and B.
        if (_scanner == null)
        {
            _scanner = new ImageScanner();
        }
        if (_scannerOptions != null)
        {
            if (_scannerOptions.symbologies.length > 0)
            {
                // Disable all symbologies, then enable only the requested ones
                _scanner.setConfig( Symbol.NONE, Config.ENABLE, 0 );
                for (int i=0; i<_scannerOptions.symbologies.length; i++)
                {
                    Logger.d( TAG, "validateImageScanner(): enabling symbology %d", _scannerOptions.symbologies[i] );
                    _scanner.setConfig( _scannerOptions.symbologies[i], Config.ENABLE, 1 );
                }
            }
            // Scan densities in x and y
            _scanner.setConfig( Symbol.NONE, Config.X_DENSITY, _scannerOptions.x_density );
            _scanner.setConfig( Symbol.NONE, Config.Y_DENSITY, _scannerOptions.y_density );
            // Position collection is turned on so that decoded symbols carry the location that
            // symbolToJSON writes as "bounds".
            _scanner.setConfig( Symbol.NONE, Config.POSITION, 1 );
        }
    }
    
    
    
    @Override
    public void setScanBitmapOptions(ScannerOptions scannerOptions)
    {
        Logger.d( TAG, "setScanBitmapOptions()" );
        // The options are stored and applied immediately, and every later bitmap scan uses them
        // until the next call.
        _scannerOptions = scannerOptions;
        
        validateImageScanner();
    }


    
    @Override
    public JSONArray scanBitmap(Bitmap bitmap)
    {
        Logger.d( TAG, "scanBitmap()" );
        ArrayList<Symbol> symbols = new ArrayList<Symbol>();
        try
        {
            // During a live scan the bitmap is neither decoded nor recycled, and an error event is
            // dispatched instead.
            if (!isScanning())
            {
                if (_scanner == null)
                {
                    validateImageScanner();
                }

                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                int[] pixels = new int[width * height];
                bitmap.getPixels( pixels, 0, width, 0, 0, width, height );
                // Pixels are copied first and then the caller's bitmap is recycled, so it must not
                // be used after a scan that gets this far.
                bitmap.recycle();

                // The packed ARGB ints are wrapped as an RGB4 image and converted to 8-bit
                // grayscale Y800, the form that scanImage decodes here.
                Image barcode = new Image( width, height, "RGB4" );
                barcode.setData( pixels );
                Image gray = barcode.convert( "Y800" );

                // scanImage returns the number of symbols it decoded; zero means none were found.
                int result = _scanner.scanImage( gray );
                if (result != 0)
                {
                    // Only the first symbol with data is returned
                    for (Symbol sym : _scanner.getResults())
                    {
                        // Only the first symbol with non-empty data is kept, so the returned array
                        // holds at most one entry.
                        if (!TextUtils.isEmpty( sym.getData() ))
                        {
                            symbols.add( sym );
                            break;
                        }
                    }
                }
                else
                {
                    // Nothing is added here, so the caller receives an empty array with no error
                    // event.
                    Logger.d( TAG, "ERROR: scanImage result = %d", result );
                }
            }
            else
            {
                Logger.d( TAG, "ERROR: Scanning already in progress" );
                _extContext.dispatchEvent( ExtensionEvent.ERROR, "scan in progress" );
            }
        }
        catch (Exception e)
        {
            // An exception ends the scan and is passed to Errors.handleException; symbols are only
            // added after a successful scan, so the array is empty in this case.
            Errors.handleException( e );
        }
        
        // Each symbol is converted separately, so one failed conversion does not drop the others.
        // Example: one decoded code gives a one-element array of objects with data, type, bounds
        // and orientation.
        JSONArray arr = new JSONArray();
        for (Symbol sym : symbols)
        {
            try {
                arr.put(ZBarUtils.symbolToJSON(sym));
            } catch (Exception e) {
                Errors.handleException( e );
            }
        }
        return arr;
    }



    @Override
    public String scanBitmapAsync(Bitmap bitmap)
    {
        Logger.d( TAG, "scanBitmapAsync()" );
        // The id is created first so that every outcome, including an exception, reports under the
        // same id the caller receives.
        String requestId = UUID.randomUUID().toString();
        try
        {
            // Decoding follows the same steps as scanBitmap on the calling thread, except that
            // every symbol with data goes into the result.
            if (!isScanning())
            {
                if (_scanner == null)
                {
                    validateImageScanner();
                }

                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                int[] pixels = new int[width * height];
                bitmap.getPixels( pixels, 0, width, 0, 0, width, height );
                bitmap.recycle();

                Image barcode = new Image( width, height, "RGB4" );
                barcode.setData( pixels );
                Image gray = barcode.convert( "Y800" );

                int result = _scanner.scanImage( gray );
                if (result != 0)
                {
                    JSONArray array = new JSONArray();
                    for (Symbol sym : _scanner.getResults())
                    {
                        if (!TextUtils.isEmpty( sym.getData() ))
                        {
                            try {
                                array.put(ZBarUtils.symbolToJSON(sym));
                            } catch (Exception e) {
                                Errors.handleException( e );
                            }
                        }
                    }
                    // Dispatch happens before the method returns, so the completion event is sent
                    // before the caller has the request id.
                    _extContext.dispatchEvent(
                            "scanner:scanBitmapComplete",
                            ScanBitmapEvent.formatForEvent( requestId, array ));
                }
                else
                {
                    Logger.d( TAG, "ERROR: scanImage result = %d", result );
                    // result is always 0 in this branch, so the error event carries code 0.
                    _extContext.dispatchEvent(
                            "scanner:scanBitmapError",
                            ScanBitmapEvent.formatForErrorEvent( requestId, "failed to scan image", result ));
                }
            }
            else
            {
                Logger.d( TAG, "ERROR: Scanning already in progress" );
                // Code 1 marks a scan blocked by a live scan; the exception path uses code 0, the
                // same value as a failed decode.
                _extContext.dispatchEvent(
                        "scanner:scanBitmapError",
                        ScanBitmapEvent.formatForErrorEvent( requestId, "scan in progress", 1 ));
            }
        }
        catch (Exception e)
        {
            Errors.handleException( e );
            _extContext.dispatchEvent(
                    "scanner:scanBitmapError",
                    ScanBitmapEvent.formatForErrorEvent( requestId, e.getMessage(), 0 ));

        }
        return requestId;
    }




    //
    //  ACTIVITY STATE
    //


    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        Logger.d( TAG, "onActivityResult( %d, %d, %s", requestCode, resultCode, data != null ? data.getAction() : null );
        // Request codes other than RC_SCAN_ACTIVITY are ignored.
        switch( requestCode )
        {
            case RC_SCAN_ACTIVITY:
                // If the activity closed itself, the flag is still set, so stopScan also sends the
                // stop broadcast before clearing it.
                stopScan();
                break;
        }
    }


    @Override
    public void onPause()
    {
        Logger.d( TAG, "onPause()" );
        // The view releases its camera on pause and reopens it on resume; in activity mode there
        // is no view, so nothing happens.
        if (_scannerView != null)
        {
            _scannerView.onPause();
        }
    }



    @Override
    public void onResume()
    {
        Logger.d( TAG, "onResume()" );
        if (_scannerView != null)
        {
            _scannerView.onResume();
        }
    }


    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        Logger.d( TAG, "onConfigurationChanged()" );
        if (_scannerView != null)
        {
            _scannerView.onConfigurationChanged( newConfig );
        }
    }





}
