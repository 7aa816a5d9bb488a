/*
 * Stand-in for the Adobe AIR runtime (the host program): receives the AIR app's activity lifecycle
 * states and configuration changes.
 */
package com.adobe.air;

import android.content.res.Configuration;

public interface StateChangeCallback
{
    void onActivityStateChanged( AndroidActivityWrapper.ActivityState state );

    void onConfigurationChanged( Configuration newConfig );
}
