package com.elsarix.core;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * Receives the AIR activity's results and lifecycle callbacks once registered with an
 * IActivityResultExtensionContext. Each callback does nothing unless a subclass overrides it.
 */
public abstract class ActivityStateListener
{

    public void onActivityResult( int requestCode, int resultCode, Intent intent ) {}

    public void onStart() {}

    public void onRestart() {}

    public void onPause() {}

    public void onResume() {}

    public void onStop() {}

    public void onDestroy() {}

    public void onConfigurationChanged( Configuration newConfig ) {}

    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {}

}
