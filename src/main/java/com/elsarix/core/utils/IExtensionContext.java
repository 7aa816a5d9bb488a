package com.elsarix.core.utils;

import android.app.Activity;

/**
 * What an extension's controllers need of their context: the AIR activity and events back to
 * ActionScript.
 */
public interface IExtensionContext
{

    Activity getActivity();

    void dispatchEvent( String code, String data );

}
