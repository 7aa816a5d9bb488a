/*
 * Stand-in for the Adobe AIR runtime (the host program): the AIR app's activity. It shows the AIR
 * content and forwards its activity results, lifecycle states and configuration changes to
 * AndroidActivityWrapper.
 */
package com.adobe.air;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.adobe.air.AndroidActivityWrapper.ActivityState;

public class AIRAppActivity extends Activity
{
    private final AndroidActivityWrapper _wrapper = AndroidActivityWrapper.GetAndroidActivityWrapper();


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // The stage that AIR renders into
        setContentView( new View( this ) );
        _wrapper.setActivity( this );
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        _wrapper.onStateChanged( ActivityState.STARTED );
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        _wrapper.onStateChanged( ActivityState.RESTARTED );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        _wrapper.onStateChanged( ActivityState.RESUMED );
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        _wrapper.onStateChanged( ActivityState.PAUSED );
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        _wrapper.onStateChanged( ActivityState.STOPPED );
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        _wrapper.onStateChanged( ActivityState.DESTROYED );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
        _wrapper.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );
        _wrapper.onConfigurationChanged( newConfig );
    }
}
