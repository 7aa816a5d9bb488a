/*
 * Stand-in for the Adobe AIR runtime (the host program): the wrapper around the AIR app's activity.
 * AIRAppActivity hands it the activity, its results, lifecycle states and configuration changes, and
 * it passes them on to the registered callbacks.
 */
package com.adobe.air;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AndroidActivityWrapper
{
    public enum ActivityState
    {
        STARTED, RESTARTED, RESUMED, PAUSED, STOPPED, DESTROYED
    }


    private static AndroidActivityWrapper _instance;

    private Activity _activity;
    private final List<ActivityResultCallback> _resultListeners = new CopyOnWriteArrayList<ActivityResultCallback>();
    private final List<StateChangeCallback>    _stateListeners  = new CopyOnWriteArrayList<StateChangeCallback>();


    public static synchronized AndroidActivityWrapper GetAndroidActivityWrapper()
    {
        if (_instance == null)
        {
            _instance = new AndroidActivityWrapper();
        }
        return _instance;
    }


    public Activity getActivity()
    {
        return _activity;
    }


    public void addActivityResultListener( ActivityResultCallback callback )
    {
        _resultListeners.add( callback );
    }

    public void removeActivityResultListener( ActivityResultCallback callback )
    {
        _resultListeners.remove( callback );
    }

    public void addActivityStateChangeListner( StateChangeCallback callback )
    {
        _stateListeners.add( callback );
    }

    public void removeActivityStateChangeListner( StateChangeCallback callback )
    {
        _stateListeners.remove( callback );
    }


    //
    //  From the AIR app's activity
    //

    void setActivity( Activity activity )
    {
        _activity = activity;
    }

    void onActivityResult( int requestCode, int resultCode, Intent intent )
    {
        for (ActivityResultCallback callback : _resultListeners)
        {
            callback.onActivityResult( requestCode, resultCode, intent );
        }
    }

    void onStateChanged( ActivityState state )
    {
        for (StateChangeCallback callback : _stateListeners)
        {
            callback.onActivityStateChanged( state );
        }
    }

    void onConfigurationChanged( Configuration newConfig )
    {
        for (StateChangeCallback callback : _stateListeners)
        {
            callback.onConfigurationChanged( newConfig );
        }
    }
}
