package com.elsarix.core.utils;

import android.content.Intent;

import com.elsarix.core.ActivityStateListener;

/**
 * A context that starts activities for result and hands results and lifecycle callbacks to its
 * registered listeners.
 */
public interface IActivityResultExtensionContext extends IExtensionContext
{

    void startActivityForResult( Intent i, int code );

    void registerActivityStateListener( ActivityStateListener listener );

    void unregisterActivityStateListener( ActivityStateListener listener );

}
