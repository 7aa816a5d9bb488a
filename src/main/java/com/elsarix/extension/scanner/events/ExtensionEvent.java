/*
 * Holds the event code sent for general extension errors.
 */
package com.elsarix.extension.scanner.events;

public class ExtensionEvent
{

    public static final String ERROR = "extension:error";

}
