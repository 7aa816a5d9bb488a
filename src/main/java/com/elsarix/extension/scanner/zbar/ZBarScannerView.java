/*
 * Places a camera preview inside the activity's content view and decodes every preview frame with
 * a ZBar ImageScanner, reporting the first code with data in each frame as a "scanner:code:found"
 * event. A non-null _preview marks a scan as running: startScan builds the scanner and the
 * preview, places the preview, then opens a camera matching the options, and stopScan releases the
 * camera and removes the preview. onPause and onResume release and reopen only the camera, so the
 * preview stays and isScanning stays true in between. Autofocus runs as a loop: each focus
 * callback schedules a new focus request three seconds later, but only while the camera is
 * previewing.
 */
package com.elsarix.extension.scanner.zbar;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.scanner.CameraOptions;
import com.elsarix.extension.scanner.ScannerOptions;
import com.elsarix.extension.scanner.ViewportOptions;
import com.elsarix.extension.scanner.events.ScannerEvent;
import com.elsarix.extension.scanner.utils.Errors;
import com.elsarix.extension.scanner.utils.Logger;
import com.elsarix.extension.scanner.view.ScannerCameraPreview;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

public class 
ZBarScannerView 
    extends ActivityStateListener
    implements Camera.PreviewCallback
    
{
    
    private static final String TAG = ZBarScannerView.class.getSimpleName();

    /**
     * Runs once when the class is initialised, loading the native libraries before any
     * ImageScanner in this class is used.
     */
    static 
    {
        System.loadLibrary( "iconv" );
        System.loadLibrary( "zbarjni" );        
    }    
    

    private IExtensionContext   _extContext;

    private ScannerOptions      _scannerOptions;
    private ViewportOptions     _viewportOptions;
    private CameraOptions       _cameraOptions;

    private ImageScanner        _scanner;
    /**
     * True only between a successful camera open and its release; doAutoFocus checks it to end the
     * focus loop.
     */
    private boolean             _previewing = false;

    private ScannerCameraPreview _preview;
    private Camera _camera;

    
    public
    ZBarScannerView(IExtensionContext context, ScannerOptions scannerOptions, ViewportOptions viewPort, CameraOptions camera )
    {
        _extContext = context;
        // A Handler built with no arguments binds to the constructing thread's Looper, so
        // doAutoFocus runs on that thread.
        _autoFocusHandler = new Handler();
        _scannerOptions = scannerOptions;
        _viewportOptions = viewPort;
        _cameraOptions = camera;
    }

    
    
    public void dispose()
    {
        stopScan();
        if (_extContext != null)
        {
            _extContext = null;
        }
    }
    
    
    
    /**
     * The camera may be released by onPause while this still returns true.
     */
    public boolean isScanning()
    {
        return _preview != null;
    }
    
    
    
    public boolean startScan()
    {
        try
        {
            if (!isScanning())
            {
                // A new scanner on each start applies the options given to the constructor, with
                // any empty symbology list leaving the library defaults on.
                _scanner = new ImageScanner();
                if (_scannerOptions.symbologies.length > 0)
                {
                    // Disable all symbologies, then enable only the requested ones
                    _scanner.setConfig( Symbol.NONE, Config.ENABLE, 0 );
                    for (int i=0; i<_scannerOptions.symbologies.length; i++)
                    {
                        _scanner.setConfig( _scannerOptions.symbologies[i], Config.ENABLE, 1 );
                    }
                }
                // Scan densities in x and y
                _scanner.setConfig( Symbol.NONE, Config.X_DENSITY, _scannerOptions.x_density );
                _scanner.setConfig( Symbol.NONE, Config.Y_DENSITY, _scannerOptions.y_density );

                
                _preview = new ScannerCameraPreview( _extContext.getActivity(), this, autoFocusCB, _cameraOptions.torchMode );
                // These flags make the preview's surface draw above the activity's window instead
                // of behind it.
                _preview.setZOrderMediaOverlay( true );
                _preview.setZOrderOnTop( true );

                // Layout params are set before addView so the preview appears at the viewport's
                // position when it is added.
                setScanViewport( _viewportOptions.frame );

                ViewGroup viewGroup = _extContext.getActivity().findViewById(android.R.id.content);
                viewGroup.addView( _preview );

                // If no matching camera opens, startCameraPreview calls stopScan. That removes the
                // preview and fires "scanner:stopped", and the start fails.
                startCameraPreview();
                if (!isScanning())
                {
                    return false;
                }
                // "scanner:start" is sent only after a camera has opened; a failed start sends
                // "scanner:stopped" instead.
                _extContext.dispatchEvent( "scanner:start", "{}" );

                return true;
            }
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        
        return false;
    }
    
        
    
    public boolean setScanViewport( Rect viewPort )
    {
        if (_preview != null)
        {
            // Example: Rect(10, 20, 110, 220) gives a 100 x 200 preview with margins of 10 on the
            // left and 20 on top.
            FrameLayout.LayoutParams params =
            new FrameLayout.LayoutParams( viewPort.width(), viewPort.height(), Gravity.NO_GRAVITY );
            params.leftMargin = viewPort.left;
            params.topMargin = viewPort.top;
            _preview.setLayoutParams( params );
        }
        else
        {
            return false;
        }
        return true;
    }
    
    

    public boolean stopScan()
    {
        if (isScanning())
        {
            stopCameraPreview();
            // The parent is checked because the preview may not have been attached when the stop
            // happens.
            if (_preview.getParent() != null)
            {
                ((ViewGroup) _preview.getParent()).removeView( _preview );
            }
            _preview = null;
            
            // This event fires on every successful stop, including a start that could not open a
            // camera.
            _extContext.dispatchEvent( "scanner:stopped", "{}" );
            return true;
        }
        return false;
    }


    
    
    
    /**
     * Implementation PreviewCallback interface
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) 
    {
        // The preview size is read on every frame and used as the image dimensions for the raw
        // frame bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        
        Image barcode = new Image(size.width, size.height, "Y800");
        barcode.setData( data );
        
        int result = _scanner.scanImage( barcode );

        if (result != 0) 
        {
            for (Symbol sym : _scanner.getResults()) 
            {
                if (!TextUtils.isEmpty( sym.getData() ))
                {
                    // No state is kept between frames, so a code that stays in view is reported
                    // again for each frame that decodes it.
                    _extContext.dispatchEvent( "scanner:code:found", ScannerEvent.formatForEvent( ZBarUtils.symbolToJSON(sym) ));
                    break;
                }
            }
        }
    }
    
    
    
    
    

    private void
    startCameraPreview()
    {
        if (_preview != null)
        {
            try
            {
                // Cleared first, so a lookup that finds no camera leaves _camera null and leads to
                // stopScan.
                _camera = null;

                int cameraID = getCameraId();
                if (cameraID >= 0)
                {
                    _camera = Camera.open( cameraID );
                }

                if (_camera == null)
                {
                    stopScan();
                    return;
                }

                // Camera info for the same id is passed with the camera so the preview can use it,
                // for example the facing and orientation.
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo( cameraID, info );
                _preview.setCamera( _camera, info );
                _preview.showSurfaceView();
                _previewing = true;
            }
            catch (Exception e)
            {
                Errors.handleException( e );
                // Any failure while opening or attaching the camera removes the preview through
                // stopScan.
                stopScan();
            }
        }
    }



    /**
     * Find a camera id that meets the camera options
     * @return  Camera id if one was found, otherwise -1
     */
    private int getCameraId()
    {
        // The first camera whose facing matches the option wins. Example: option rear with cameras
        // {0: front, 1: back} returns 1; cameras facing another way never match.
        for (int i=0; i<Camera.getNumberOfCameras(); i++)
        {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo( i, info );
            switch (info.facing)
            {
                case Camera.CameraInfo.CAMERA_FACING_BACK:
                    if (_cameraOptions.camera.equals( CameraOptions.CAMERA_REAR ))
                    {
                        return i;
                    }
                    break;

                case Camera.CameraInfo.CAMERA_FACING_FRONT:
                    if (_cameraOptions.camera.equals( CameraOptions.CAMERA_FRONT ))
                    {
                        return i;
                    }
                    break;
            }
        }

        return -1;
    }



    private void
    stopCameraPreview()
    {
        if (_preview != null)
        {
            try
            {
                if (_camera != null)
                {
                    // The camera is detached from the preview and its frame callback is cleared
                    // before release, so no frame arrives for a released camera.
                    _preview.setCamera( null, null );
                    _camera.cancelAutoFocus();
                    _camera.setPreviewCallback( null );
                    _camera.stopPreview();
                    _camera.release();
                    _preview.hideSurfaceView();
                    // Clearing this makes a doAutoFocus that is still pending do nothing, which
                    // ends the focus loop.
                    _previewing = false;
                    _camera = null;
                }
            }
            catch (Exception e)
            {
                Errors.handleException( e );
            }
        }
    }



    @Override
    public void
    onPause()
    {
        // Only the camera is released; the preview stays attached so onResume can reopen a camera
        // into it.
        stopCameraPreview();
    }



    @Override
    public void
    onResume()
    {
        // If no camera reopens, startCameraPreview calls stopScan, which removes the preview and
        // sends "scanner:stopped".
        startCameraPreview();
    }



    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        Logger.d( TAG, "onConfigurationChanged()" );
        if (_preview != null)
        {
            _preview.applyPreviewSize( newConfig );
        }
    }


    
    
    
    //
    //  AUTO FOCUS
    //

    private final Handler _autoFocusHandler;

    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback()
    {
        @Override
        public void onAutoFocus(
                boolean success,
                Camera camera)
        {
            Logger.d( TAG, "onAutoFocus( %b )", success );
            // The next focus request is scheduled whether or not focusing succeeded.
            _autoFocusHandler.postDelayed( doAutoFocus, 3000 );
        }
    };
 
   
    private Runnable doAutoFocus = new Runnable()
    {
        @Override
        public void run() 
        {
            Logger.d( TAG, "doAutoFocus()" );
            if (_camera != null && _previewing)
            {
		        _camera.autoFocus( autoFocusCB );
            }
        }
    };
    
    
}
