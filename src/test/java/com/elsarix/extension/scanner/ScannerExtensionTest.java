package com.elsarix.extension.scanner;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Checks that the host's context is the one held in Scanner.context, and that version and
 * implementation answer with Scanner's constants.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerExtensionTest
{
    private final AirHost host = new AirHost();

    @After
    public void close()
    {
        host.close();
    }


    @Test
    public void contextCreatedByTheExtensionListsTheFunctionsAndAnswersVersion()
    {
        assertEquals( host.context, Scanner.context );
        // Comparing sets ignores order but fails on any missing or extra name, so a function added
        // to or removed from the context must be changed in this list too.
        assertEquals( new HashSet<String>( Arrays.asList(
                "isSupported", "version", "implementation",
                "authorisationStatus", "hasAuthorisation", "requestAuthorisation",
                "isScanning", "startScanActivity", "startScanInViewport", "setScanViewport", "stopScan",
                "getScannerAlgorithm", "getScannerVersion",
                "setScanBitmapOptions", "scanBitmap", "scanBitmapAsync" ) ),
                host.context.getFunctions().keySet() );
        assertEquals( Scanner.VERSION, host.call( "version" ).getAsString() );
        assertEquals( Scanner.IMPLEMENTATION, host.call( "implementation" ).getAsString() );
    }
}
