/*
 * Stand-in for ML Kit (com.google.mlkit), whose decoder is an Android-native library that cannot
 * load here: decodes with ZXing instead. As ML Kit does, process() returns a Task that completes off
 * the main thread, with every barcode of the options' formats that the image holds.
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Unlike ML Kit, where BarcodeScanner is an interface, this is a class whose instances all share
 * one daemon worker thread, so images sent to any of them are decoded one at a time.
 */
public class BarcodeScanner implements Closeable
{
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor( r -> {
        Thread thread = new Thread( r, "barcode-scanning" );
        thread.setDaemon( true );
        return thread;
    } );

    private static final Map<BarcodeFormat, Integer> FORMATS = new EnumMap<BarcodeFormat, Integer>( BarcodeFormat.class );
    static
    {
        FORMATS.put( BarcodeFormat.CODE_128, Barcode.FORMAT_CODE_128 );
        FORMATS.put( BarcodeFormat.CODE_39, Barcode.FORMAT_CODE_39 );
        FORMATS.put( BarcodeFormat.CODE_93, Barcode.FORMAT_CODE_93 );
        FORMATS.put( BarcodeFormat.CODABAR, Barcode.FORMAT_CODABAR );
        FORMATS.put( BarcodeFormat.DATA_MATRIX, Barcode.FORMAT_DATA_MATRIX );
        FORMATS.put( BarcodeFormat.EAN_13, Barcode.FORMAT_EAN_13 );
        FORMATS.put( BarcodeFormat.EAN_8, Barcode.FORMAT_EAN_8 );
        FORMATS.put( BarcodeFormat.ITF, Barcode.FORMAT_ITF );
        FORMATS.put( BarcodeFormat.QR_CODE, Barcode.FORMAT_QR_CODE );
        FORMATS.put( BarcodeFormat.UPC_A, Barcode.FORMAT_UPC_A );
        FORMATS.put( BarcodeFormat.UPC_E, Barcode.FORMAT_UPC_E );
        FORMATS.put( BarcodeFormat.PDF_417, Barcode.FORMAT_PDF417 );
        FORMATS.put( BarcodeFormat.AZTEC, Barcode.FORMAT_AZTEC );
    }


    private final Map<DecodeHintType, Object> _hints = new EnumMap<DecodeHintType, Object>( DecodeHintType.class );


    BarcodeScanner( BarcodeScannerOptions options )
    {
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        for (Map.Entry<BarcodeFormat, Integer> entry : FORMATS.entrySet())
        {
            if (options.getFormats() == Barcode.FORMAT_ALL_FORMATS || (options.getFormats() & entry.getValue()) != 0)
            {
                formats.add( entry.getKey() );
            }
        }
        _hints.put( DecodeHintType.POSSIBLE_FORMATS, formats );
        _hints.put( DecodeHintType.TRY_HARDER, Boolean.TRUE );
    }


    public Task<List<Barcode>> process( final InputImage image )
    {
        final TaskCompletionSource<List<Barcode>> source = new TaskCompletionSource<List<Barcode>>();
        WORKER.execute( () -> {
            try
            {
                source.setResult( decode( image ) );
            }
            catch (Exception e)
            {
                source.setException( e );
            }
        } );
        return source.getTask();
    }


    private List<Barcode> decode( InputImage image ) throws Exception
    {
        List<Barcode> barcodes = new ArrayList<Barcode>();
        Result[] results;
        try
        {
            BinaryBitmap bitmap = new BinaryBitmap( new HybridBinarizer( image.getLuminanceSource() ) );
            results = new GenericMultipleBarcodeReader( new MultiFormatReader() ).decodeMultiple( bitmap, _hints );
        }
        catch (NotFoundException e)
        {
            return barcodes;
        }
        for (Result result : results)
        {
            barcodes.add( new Barcode( result.getText(), FORMATS.get( result.getBarcodeFormat() ), bounds( result.getResultPoints() ) ) );
        }
        return barcodes;
    }


    /**
     * This box spans only the points ZXing located, so a 1D code, which ZXing locates by two
     * points on one scan line, gets a box of little or no height, unlike ML Kit's box around the
     * whole barcode.
     */
    private static Rect bounds( ResultPoint[] points )
    {
        if (points == null || points.length == 0)
        {
            return null;
        }
        Rect rect = null;
        for (ResultPoint point : points)
        {
            int x = Math.round( point.getX() );
            int y = Math.round( point.getY() );
            if (rect == null)
            {
                rect = new Rect( x, y, x, y );
            }
            else
            {
                rect.union( x, y );
            }
        }
        return rect;
    }


    @Override
    public void close()
    {
        // ZXing holds nothing to release
    }
}
