/*
 * Connects the AIR runtime to the native scanner. On creation it registers with the AIR activity
 * wrapper for activity results and lifecycle changes. It then fans each of those events out to its
 * own list of ActivityStateListeners, and getFunctions maps ActionScript function names to their
 * handlers. The scanner controller is created on first use and joins that list, so it receives
 * lifecycle events only after controller() has been called. dispose clears the list, detaches from
 * the wrapper and disposes the controller.
 */
package com.elsarix.extension.scanner;

import android.content.Intent;
import android.content.res.Configuration;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.utils.IActivityResultExtensionContext;
import com.elsarix.extension.scanner.functions.GetScannerAlgorithmFunction;
import com.elsarix.extension.scanner.functions.GetScannerVersionFunction;
import com.elsarix.extension.scanner.functions.ImplementationFunction;
import com.elsarix.extension.scanner.functions.IsScanningFunction;
import com.elsarix.extension.scanner.functions.IsSupportedFunction;
import com.elsarix.extension.scanner.functions.ScanBitmapAsyncFunction;
import com.elsarix.extension.scanner.functions.ScanBitmapFunction;
import com.elsarix.extension.scanner.functions.SetScanBitmapOptionsFunction;
import com.elsarix.extension.scanner.functions.SetScanViewportFunction;
import com.elsarix.extension.scanner.functions.StartScanActivityFunction;
import com.elsarix.extension.scanner.functions.StartScanInViewportFunction;
import com.elsarix.extension.scanner.functions.StopScanFunction;
import com.elsarix.extension.scanner.functions.VersionFunction;
import com.elsarix.extension.scanner.functions.authorisation.AuthorisationStatusFunction;
import com.elsarix.extension.scanner.functions.authorisation.HasAuthorisationFunction;
import com.elsarix.extension.scanner.functions.authorisation.RequestAuthorisationFunction;
import com.elsarix.extension.scanner.mlkit.MLKitScannerController;
import com.elsarix.extension.scanner.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ScannerContext
        extends FREContext
        implements IActivityResultExtensionContext, ActivityResultCallback, StateChangeCallback
{
    public static String TAG = ScannerContext.class.getSimpleName();

    public boolean v = true;





    /**
     * FREContext Methods
     */
    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////

    public ScannerContext()
    {
        super();
        // The wrapper is a shared singleton, so both registrations made here have to be undone in
        // dispose, or the wrapper keeps calling this context.
        _aaw = AndroidActivityWrapper.GetAndroidActivityWrapper();
        _aaw.addActivityResultListener( this );
        _aaw.addActivityStateChangeListner( this );

        _listeners = new ArrayList<ActivityStateListener>();
    }


    @Override
    public void dispose()
    {
        // Clearing first means no listener, the controller included, receives any event from here
        // on.
        _listeners.clear();

        // The null check makes a second dispose skip the wrapper step.
        if (_aaw != null)
        {
            _aaw.removeActivityResultListener( this );
            _aaw.removeActivityStateChangeListner( this );
            _aaw = null;
        }

        if ( _controller != null )
        {
            _controller.dispose();
            _controller = null;
        }

    }


    @Override
    public Map<String, FREFunction> getFunctions()
    {
        // Each call builds a new map with new handler objects. The keys are the names the
        // ActionScript side uses to call into the extension.
        Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
        functions.put( "isSupported",               new IsSupportedFunction() );
        functions.put( "version",                   new VersionFunction() );
        functions.put( "implementation",            new ImplementationFunction() );

        functions.put( "authorisationStatus",       new AuthorisationStatusFunction( ) );
        functions.put( "hasAuthorisation",          new HasAuthorisationFunction() );
        functions.put( "requestAuthorisation",      new RequestAuthorisationFunction() );

        functions.put( "isScanning",                new IsScanningFunction() );
        functions.put( "startScanActivity",         new StartScanActivityFunction() );
        functions.put( "startScanInViewport",       new StartScanInViewportFunction() );
        functions.put( "setScanViewport",           new SetScanViewportFunction() );
        functions.put( "stopScan",                  new StopScanFunction() );
        functions.put( "getScannerAlgorithm",       new GetScannerAlgorithmFunction() );
        functions.put( "getScannerVersion",         new GetScannerVersionFunction() );
        functions.put( "setScanBitmapOptions",      new SetScanBitmapOptionsFunction() );
        functions.put( "scanBitmap",                new ScanBitmapFunction() );
        functions.put( "scanBitmapAsync",           new ScanBitmapAsyncFunction() );

        return functions;
    }



    /**
     * Lazy create controller
     */
    public ScannerController controller()
    {
        if ( _controller == null )
        {
            // The cast needs the controller to implement ActivityStateListener as well; otherwise
            // it throws a ClassCastException.
            _controller = new MLKitScannerController( this );
            // Registration ignores duplicates, and the null check above means this runs once per
            // controller.
            registerActivityStateListener( (ActivityStateListener) _controller );
        }
        return _controller;
    }



    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////


    private AndroidActivityWrapper _aaw;
    private ArrayList<ActivityStateListener> _listeners;

    private ScannerController _controller = null;



    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent intent )
    {
        // Every listener receives every result whatever its request code, so each one has to
        // ignore codes it did not start.
        for ( ActivityStateListener listener : _listeners )
        {
            listener.onActivityResult( requestCode, resultCode, intent );
        }
    }


    @Override
    public void onActivityStateChanged( AndroidActivityWrapper.ActivityState state )
    {
        // An exception from any listener is swallowed, and the listeners after it miss this state
        // change. A copy is walked, so a listener may unregister during the loop.
        try
        {
            for ( ActivityStateListener listener : new ArrayList<ActivityStateListener>( _listeners ) )
            {
                switch ( state )
                {

                    case STARTED:
                        listener.onStart();
                        break;
                    case STOPPED:
                        listener.onStop();
                        break;
                    case PAUSED:
                        listener.onPause();
                        break;
                    case RESTARTED:
                        listener.onRestart();
                        break;
                    case DESTROYED:
                        listener.onDestroy();
                        break;
                    case RESUMED:
                        listener.onResume();
                        break;

                }
            }
        }
        catch ( Exception e )
        {}
    }


    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        // Listeners are called in the order they registered.
        for ( ActivityStateListener listener : _listeners )
        {
            listener.onConfigurationChanged( newConfig );
        }
    }



    /**
     * IExtensionContext & IActivityResultExtensionContext Methods
     */
    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////

    @Override
    public void dispatchEvent( String code, String level )
    {
        // Queues a status event carrying these code and level strings to the ActionScript side,
        // instead of calling into it directly.
        dispatchStatusEventAsync( code, level );
    }


    @Override
    public void startActivityForResult( Intent i, int code )
    {
        Logger.d( TAG, "startActivityForResult( %s, %d )", i.getAction(), code );
        // Any failure, such as no activity matching the intent, is printed and swallowed, and the
        // caller gets no return value to check.
        try { getActivity().startActivityForResult( i, code ); }
        catch ( Exception e ) { e.printStackTrace(); }
    }


    @Override
    public void registerActivityStateListener( ActivityStateListener listener )
    {
        try
        {
            // Membership uses equals, so an equal listener registered twice is stored once and
            // gets each event once.
            if (!_listeners.contains( listener ))
            {
                _listeners.add( listener );
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }


    @Override
    public void unregisterActivityStateListener( ActivityStateListener listener )
    {
        try
        {
            // remove(Object) takes out the first equal entry, which is the only one given the
            // duplicate check on registration.
            if (_listeners.contains( listener ))
            {
                _listeners.remove( listener );
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }


}
