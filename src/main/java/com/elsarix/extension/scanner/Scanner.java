/*
 * Holds the extension's identity strings and a public static slot for an extension context,
 * reachable without passing a reference.
 */
package com.elsarix.extension.scanner;

import com.elsarix.core.utils.IExtensionContext;

public class Scanner
{
    public static final String ID               = "com.elsarix.Scanner";
    public static final String IMPLEMENTATION   = "Android";
    public static final String VERSION          = "2.0";

    public static IExtensionContext context;


}
