/*
 * Runs barcode scans with ML Kit behind the ScannerController calls, tracking a live camera scan
 * through two pieces of state: _scanActivityInProgress for the full-screen activity and
 * _scannerView for the in-app preview. Both start calls refuse while isScanning reports a scan,
 * and stopScan clears whichever is set, broadcasting a stop to the activity or stopping and
 * disposing the view. Bitmap scans share one lazily built BarcodeScanner, which
 * setScanBitmapOptions rebuilds and dispose closes, and they are refused while a camera scan runs.
 * When the context delivers the scan activity's result, onActivityResult ends the scan through
 * stopScan.
 */
package com.elsarix.extension.scanner.mlkit;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;

import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.auth.Authorisation;
import com.elsarix.core.utils.IActivityResultExtensionContext;
import com.elsarix.extension.scanner.ActivityOptions;
import com.elsarix.extension.scanner.CameraOptions;
import com.elsarix.extension.scanner.ScannerController;
import com.elsarix.extension.scanner.ScannerOptions;
import com.elsarix.extension.scanner.ViewportOptions;
import com.elsarix.extension.scanner.events.ExtensionEvent;
import com.elsarix.extension.scanner.events.ScanBitmapEvent;
import com.elsarix.extension.scanner.utils.Errors;
import com.elsarix.extension.scanner.utils.Logger;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import org.json.JSONArray;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * Bridges the scanner calls to ML Kit. A scan runs either as the full-screen ScannerActivityCameraX
 * or as a MLKitScannerViewCameraX preview over the app's content, and only one of these runs at a
 * time.
 */
public class
MLKitScannerController
        extends ActivityStateListener
        implements ScannerController
{

    /**
     * _extContext supplies the activity, starts the scan activity for its result and carries
     * events back; _auth is asked about, and asked to request, the permissions in _permissions.
     */
    private       IActivityResultExtensionContext _extContext;
    private       Authorisation   _auth;
    private final String[]        _permissions;


    private static final String TAG = MLKitScannerController.class.getSimpleName();


    /**
     * Request code that tags the scan activity's start, so onActivityResult can tell its result
     * from other results sent to the same context.
     */
    static private final int RC_SCAN_ACTIVITY = 9434521;


    /**
     * _scannerView is set from the first startScanInViewport until stopScan disposes it, and
     * _scanActivityInProgress is true from startScanActivity until stopScan; _scanner and
     * _scannerOptions serve bitmap scans only.
     */
    private MLKitScannerViewCameraX _scannerView = null;
    private Boolean                 _scanActivityInProgress = false;
    private BarcodeScanner          _scanner = null;
    private ScannerOptions          _scannerOptions = null;



    public
    MLKitScannerController( IActivityResultExtensionContext context )
    {
        super();

        this._extContext = context;
        _auth = new Authorisation( context );
        // Only the camera permission is asked for, so every status check below looks at that one
        // entry.
        _permissions = new String[] {
                Manifest.permission.CAMERA
        };
    }



    /**
     * The version of ML Kit's barcode-scanning library
     */
    @Override
    public String getVersion()
    {
        return "17.3.0";
    }



    @Override
    public String getAlgorithm()
    {
        return "mlkit";
    }



    @Override
    public boolean isSupported()
    {
        return isCameraAvailable();
    }



    @Override
    public boolean isCameraAvailable()
    {
        // Any camera counts, front, back or external; isSupported rests on this check alone.
        return _extContext.getActivity().getPackageManager().hasSystemFeature( PackageManager.FEATURE_CAMERA_ANY );
    }



    /**
     * Stops any scan first, then drops the view, scanner and bitmap options, so the next bitmap
     * scan builds a new BarcodeScanner.
     */
    @Override
    public void dispose()
    {
        // stopScan runs while _scannerView is still set, so a live viewport view is stopped and
        // disposed before the reference is dropped.
        stopScan();
        _scannerView = null;
        if (_scanner != null)
        {
            _scanner.close();
            _scanner = null;
        }
        _scannerOptions = null;
    }



    //
    //  Authorisation
    //

    @Override
    public String authorisationStatus()
    {
        Logger.d( TAG, "authorisationStatus()" );
        // The checks go in order: an empty list gives unknown; all granted gives authorised; when
        // a rationale should be shown, all denied gives denied, otherwise should_explain; with no
        // rationale and none denied, not_determined; anything else falls through to denied.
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
            if (_auth.allDenied( _permissions ))
            {
                return "denied";
            }
            else
            {
                return "should_explain";
            }
        }
        else if (!_auth.someDenied( _permissions ))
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
        // True while the activity flag is set or the view reports scanning; a view that exists but
        // is not scanning does not count by itself.
        if (_scannerView != null)
        {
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

        // Refused when there is no camera or a scan is running; false comes back without any state
        // being changed.
        if (!isSupported() || isScanning())
        {
            return false;
        }

        // Set before the activity starts, so a second start call or a bitmap scan made meanwhile
        // is refused; stopScan clears it.
        _scanActivityInProgress = true;
        Intent intent = new Intent( _extContext.getActivity(), ScannerActivityCameraX.class );
        // Each options object writes its own extras onto the intent that ScannerActivityCameraX is
        // started with.
        scannerOptions.applyToIntent( intent );
        activityOptions.applyToIntent( intent );
        camera.applyToIntent( intent );
        _extContext.startActivityForResult( intent, RC_SCAN_ACTIVITY );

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

        // A view kept from an earlier start that has not bound yet is reused with the options it
        // was built with.
        if (_scannerView == null)
        {
            _scannerView = new MLKitScannerViewCameraX( _extContext, scannerOptions, viewPort, camera );
        }
        // The caller gets the view's own startScan result.
        return _scannerView.startScan();
    }



    @Override
    public boolean setScanViewport( Rect viewPort )
    {
        Logger.d( TAG, "setScanViewport( %s )", viewPort.toShortString() );

        // Only a scan that is running can have its viewport changed.
        if (!isSupported() || !isScanning())
        {
            return false;
        }

        if (_scannerView != null)
        {
            return _scannerView.setScanViewport( viewPort );
        }

        // Reached when the running scan is the full-screen activity, which has no viewport view to
        // move.
        return false;
    }



    @Override
    public boolean stopScan()
    {
        Logger.d( TAG, "stopScan()" );

        boolean response = false;
        // A viewport view that has not bound its camera yet is stopped too, so it never binds
        if (isSupported() && (isScanning() || _scannerView != null))
        {
            // The flag is cleared before the broadcast, so isScanning reports false at once, even
            // though the activity closes later.
            if (_scanActivityInProgress)
            {
                _scanActivityInProgress = false;
                // Ask the running scan activity to close itself; only this app's receivers get it
                Intent i = new Intent( ScannerActivityCameraX.STOP_SCAN );
                i.setPackage( _extContext.getActivity().getPackageName() );
                _extContext.getActivity().sendBroadcast( i );
                response = true;
            }
            else if (_scannerView != null)
            {
                // The view's stop result is returned, then the view is disposed and forgotten, so
                // the next startScanInViewport builds a new one with the options it is given.
                response = _scannerView.stopScan();
                _scannerView.dispose();
                _scannerView = null;
            }
        }
        return response;
    }






    private void
    validateBarcodeScanner()
    {
        Logger.d( TAG, "validateBarcodeScanner()" );
        // Symbologies without an ML Kit format are skipped; with none left, every format is read
        int[] symbologies = _scannerOptions != null && _scannerOptions.symbologies != null ? _scannerOptions.symbologies : new int[0];
        // Example: symbologies {13, 10, 0} map to EAN_13, EAN_13 and FORMAT_UNKNOWN; the unknown
        // one is filtered out, leaving {EAN_13, EAN_13}. Null options or null symbologies give an
        // empty array.
        int[] moreFormats = Arrays.stream( symbologies )
                .map( MLKitUtils::symbologyToBarcodeFormat )
                .filter( format -> format != Barcode.FORMAT_UNKNOWN )
                .toArray();

        // The old client is closed before a new one replaces it, so repeated option changes do not
        // leave clients open.
        if (_scanner != null)
        {
            _scanner.close();
        }
        _scanner = BarcodeScanning.getClient(
                new BarcodeScannerOptions.Builder()
                        .setBarcodeFormats( Barcode.FORMAT_ALL_FORMATS, moreFormats )
                        .build() );
    }



    @Override
    public void setScanBitmapOptions( ScannerOptions scannerOptions )
    {
        Logger.d( TAG, "setScanBitmapOptions()" );
        // Stored first, because validateBarcodeScanner reads the symbologies from _scannerOptions.
        _scannerOptions = scannerOptions;

        validateBarcodeScanner();
    }



    private Task<List<Barcode>>
    processBitmap( Bitmap bitmap )
    {
        // Built on first use from whatever options are set, with no extra formats when none were
        // ever given.
        if (_scanner == null)
        {
            validateBarcodeScanner();
        }
        // Rotation 0: the bitmap is read as it is, without turning.
        return _scanner.process( InputImage.fromBitmap( bitmap, 0 ) );
    }



    private static JSONArray
    codesWithData( List<Barcode> barcodes, int limit )
    {
        JSONArray array = new JSONArray();
        for (Barcode barcode : barcodes)
        {
            // Codes whose raw value is null or empty are skipped and do not count toward the
            // limit. Example: limit 1 with raw values "", "A", "B" gives one entry, A.
            if (array.length() < limit && !TextUtils.isEmpty( barcode.getRawValue() ))
            {
                array.put( MLKitUtils.barcodeToJSON( barcode ) );
            }
        }
        return array;
    }



    /**
     * Waits for ML Kit, which completes off this thread (Tasks.await refuses the main thread, on
     * which AIR calls functions).
     */
    @Override
    public JSONArray scanBitmap( Bitmap bitmap )
    {
        Logger.d( TAG, "scanBitmap()" );
        try
        {
            if (!isScanning())
            {
                Task<List<Barcode>> task = processBitmap( bitmap );
                // The completion listener runs directly on the thread that completes the task,
                // because of the Runnable::run executor, and releases the latch; await blocks this
                // thread until then.
                final CountDownLatch complete = new CountDownLatch( 1 );
                task.addOnCompleteListener( Runnable::run, t -> complete.countDown() );
                complete.await();

                if (task.isSuccessful())
                {
                    // Only the first code with data is returned
                    return codesWithData( task.getResult(), 1 );
                }
                // On failure, the task's exception is handled and the empty array below is
                // returned.
                Errors.handleException( task.getException() );
            }
            else
            {
                Logger.d( TAG, "ERROR: Scanning already in progress" );
                // The refusal is reported through an error event as well as the empty result.
                _extContext.dispatchEvent( ExtensionEvent.ERROR, "scan in progress" );
            }
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }

        // An empty array means scanning, nothing found, or a failure
        return new JSONArray();
    }



    /**
     * Returns the request id at once; the complete or error event carries it when ML Kit is done.
     */
    @Override
    public String scanBitmapAsync( Bitmap bitmap )
    {
        Logger.d( TAG, "scanBitmapAsync()" );
        // A fresh id for each call lets the caller match each complete or error event to its own
        // request when several are outstanding.
        final String requestId = UUID.randomUUID().toString();
        try
        {
            if (!isScanning())
            {
                processBitmap( bitmap )
                        .addOnSuccessListener( barcodes -> {
                            // Unlike scanBitmap, every code with non-empty data is included.
                            _extContext.dispatchEvent(
                                    "scanner:scanBitmapComplete",
                                    ScanBitmapEvent.formatForEvent( requestId, codesWithData( barcodes, Integer.MAX_VALUE ) ));
                        } )
                        .addOnFailureListener( e -> {
                            Errors.handleException( e );
                            _extContext.dispatchEvent(
                                    "scanner:scanBitmapError",
                                    ScanBitmapEvent.formatForErrorEvent( requestId, e.getMessage(), 0 ));
                        } );
            }
            else
            {
                Logger.d( TAG, "ERROR: Scanning already in progress" );
                // Code 1 marks the in-progress refusal; failures from ML Kit or from starting the
                // work use 0.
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
        // Returned in every case, including after an error event has been dispatched.
        return requestId;
    }




    //
    //  ACTIVITY STATE
    //
    //  The viewport view registers itself with the context for the lifecycle callbacks.
    //


    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        Logger.d( TAG, "onActivityResult( %d, %d, %s", requestCode, resultCode, data != null ? data.getAction() : null );
        switch( requestCode )
        {
            // Results with other request codes are ignored; the scan activity's result, whatever
            // its result code, ends the scan through stopScan, which clears the in-progress flag.
            case RC_SCAN_ACTIVITY:
                stopScan();
                break;
        }
    }

}
