/*
 * Stand-in for the Adobe AIR runtime (the host program): receives the activity results that the AIR
 * app's activity gets.
 */
package com.adobe.air;

import android.content.Intent;

public interface ActivityResultCallback
{
    void onActivityResult( int requestCode, int resultCode, Intent intent );
}
