/*
 * Stand-in for the Adobe AIR runtime (the host program): an extension context. getActivity() is the
 * AIR app's activity; status events go to whoever hosts the context, on the main thread after the
 * call that dispatched them has returned.
 */
package com.adobe.fre;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adobe.air.AndroidActivityWrapper;

import java.util.Map;

public abstract class FREContext
{
    /**
     * The host's side: receives the status events that the context dispatches.
     */
    public interface StatusEventHandler
    {
        void onStatusEvent( String code, String level );
    }


    private StatusEventHandler _statusEventHandler;


    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();


    public Activity getActivity()
    {
        return AndroidActivityWrapper.GetAndroidActivityWrapper().getActivity();
    }


    public void dispatchStatusEventAsync( final String code, final String level )
    {
        new Handler( Looper.getMainLooper() ).post( () -> {
            if (_statusEventHandler != null)
            {
                _statusEventHandler.onStatusEvent( code, level );
            }
        } );
    }


    public void setStatusEventHandler( StatusEventHandler handler )
    {
        _statusEventHandler = handler;
    }
}
