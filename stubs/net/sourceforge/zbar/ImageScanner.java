/*
 * Stand-in for ZBar's Android binding (net.sourceforge.zbar), whose scanner is a native library
 * (zbarjni) that cannot load here: decodes Y800 images with ZXing instead, finding every symbol of
 * the enabled symbologies that the image holds, and numbers them with ZBar's symbol types.
 */
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageScanner
{
    /**
     * ZBar's symbol type of each format that both ZBar and ZXing decode
     */
    private static final Map<BarcodeFormat, Integer> SYMBOL_TYPES = new EnumMap<BarcodeFormat, Integer>( BarcodeFormat.class );
    static
    {
        SYMBOL_TYPES.put( BarcodeFormat.EAN_8, 8 );
        SYMBOL_TYPES.put( BarcodeFormat.UPC_E, 9 );
        SYMBOL_TYPES.put( BarcodeFormat.UPC_A, 12 );
        SYMBOL_TYPES.put( BarcodeFormat.EAN_13, 13 );
        SYMBOL_TYPES.put( BarcodeFormat.ITF, 25 );
        SYMBOL_TYPES.put( BarcodeFormat.RSS_14, 34 );
        SYMBOL_TYPES.put( BarcodeFormat.RSS_EXPANDED, 35 );
        SYMBOL_TYPES.put( BarcodeFormat.CODABAR, 38 );
        SYMBOL_TYPES.put( BarcodeFormat.CODE_39, 39 );
        SYMBOL_TYPES.put( BarcodeFormat.PDF_417, 57 );
        SYMBOL_TYPES.put( BarcodeFormat.QR_CODE, 64 );
        SYMBOL_TYPES.put( BarcodeFormat.CODE_93, 93 );
        SYMBOL_TYPES.put( BarcodeFormat.CODE_128, 128 );
    }


    private final Set<BarcodeFormat>            _enabled = new HashSet<BarcodeFormat>( SYMBOL_TYPES.keySet() );
    private final Map<DecodeHintType, Object>   _hints = new EnumMap<DecodeHintType, Object>( DecodeHintType.class );
    private SymbolSet                           _results = new SymbolSet( new ArrayList<Symbol>() );


    public ImageScanner()
    {
        // the enabled set itself: ZXing reads it at each decode, so setConfig's changes count
        _hints.put( DecodeHintType.POSSIBLE_FORMATS, _enabled );
        _hints.put( DecodeHintType.TRY_HARDER, Boolean.TRUE );
    }


    /**
     * Config.ENABLE turns the symbology on (value 1) or off (0); Symbol.NONE stands for all of them.
     * The densities set ZBar's scan line stride; ZXing chooses its own lines, so they are taken and
     * not applied.
     */
    public void setConfig( int symbology, int config, int value )
    {
        if (config != Config.ENABLE)
        {
            return;
        }
        for (Map.Entry<BarcodeFormat, Integer> entry : SYMBOL_TYPES.entrySet())
        {
            if (symbology == Symbol.NONE || symbology == entry.getValue())
            {
                if (value != 0) _enabled.add( entry.getKey() );
                else _enabled.remove( entry.getKey() );
            }
        }
    }


    /**
     * The number of symbols found in the image; getResults gives them.
     */
    public int scanImage( Image image )
    {
        List<Symbol> symbols = new ArrayList<Symbol>();
        // ZXing reads an empty format list as "every format"
        if (!_enabled.isEmpty())
        {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                    image.data, image.width, image.height, 0, 0, image.width, image.height, false );
            try
            {
                for (Result result : new GenericMultipleBarcodeReader( new MultiFormatReader() )
                        .decodeMultiple( new BinaryBitmap( new HybridBinarizer( source ) ), _hints ))
                {
                    symbols.add( new Symbol( result.getText(), SYMBOL_TYPES.get( result.getBarcodeFormat() ),
                            bounds( result.getResultPoints() ), orientation( result ) ) );
                }
            }
            catch (NotFoundException e)
            {
                // no symbol in this image
            }
        }
        _results = new SymbolSet( symbols );
        return symbols.size();
    }


    public SymbolSet getResults()
    {
        return _results;
    }


    /**
     * x, y, width, height of the box around the points that ZXing located
     */
    private static int[] bounds( ResultPoint[] points )
    {
        if (points.length == 0)
        {
            return new int[] { 0, 0, 0, 0 };
        }
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (ResultPoint point : points)
        {
            left = Math.min( left, point.getX() );
            top = Math.min( top, point.getY() );
            right = Math.max( right, point.getX() );
            bottom = Math.max( bottom, point.getY() );
        }
        return new int[] { Math.round( left ), Math.round( top ), Math.round( right - left ), Math.round( bottom - top ) };
    }


    /**
     * ZBar's orientation from the way the symbol reads: along a 1D symbol's scan line (its two
     * points), from a QR code's top left to its top right finder pattern (its second and third).
     */
    private static int orientation( Result result )
    {
        ResultPoint[] points = result.getResultPoints();
        boolean qrCode = result.getBarcodeFormat() == BarcodeFormat.QR_CODE;
        if (qrCode ? points.length < 3 : points.length != 2)
        {
            return -1;
        }
        ResultPoint from = points[qrCode ? 1 : 0];
        ResultPoint to = points[qrCode ? 2 : 1];
        float dx = to.getX() - from.getX();
        float dy = to.getY() - from.getY();
        if (Math.abs( dx ) >= Math.abs( dy ))
        {
            return dx >= 0 ? 0 : 2;
        }
        return dy > 0 ? 1 : 3;
    }
}
