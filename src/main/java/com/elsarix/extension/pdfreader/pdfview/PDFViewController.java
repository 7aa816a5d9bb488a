/*
 * Displays a PDF over the host activity for an extension, either from a local path or from a
 * network URL that is first downloaded into an app-private cache folder. The caller stores options
 * with create(), then calls show(), which calls load() to resolve the file or start a
 * DownloadTask. If a download is running, show() only records that it was asked for, and the
 * task's completion callback builds the view and calls show() again. The view sits inside a
 * RotateLayout container attached to the activity's content root; that container is sized and
 * moved to an optional viewport and rotated against the current screen rotation. The state shared
 * across these steps is _pdfFile, _view, _isLoading and the pending show flags, and each stage
 * reports progress through events dispatched on the extension context.
 */
package com.elsarix.extension.pdfreader.pdfview;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Surface;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.pdfreader.events.PDFViewEvent;
import com.elsarix.extension.pdfreader.events.PDFViewLinkEvent;
import com.elsarix.extension.pdfreader.pdfview.activities.OpenPDFActivity;
import com.elsarix.extension.pdfreader.pdfview.layout.RotateLayout;
import com.elsarix.extension.pdfreader.pdfview.tasks.DownloadTask;
import com.elsarix.extension.pdfreader.utils.Errors;
import com.elsarix.extension.pdfreader.utils.Logger;
import com.elsarix.pdfview.IPDFView;
import com.elsarix.pdfview.PDFView;
import com.elsarix.pdfview.PDFViewAlt;
import com.elsarix.pdfview.PDFViewListener;
import com.elsarix.pdfview.PDFViewSettings;

import java.io.File;

import org.json.JSONObject;

public class PDFViewController
        implements PDFViewListener
{
    public static final String TAG = "PDFViewController";

    /**
     * Sent with every dispatched event and passed to OpenPDFActivity, so listeners can tell
     * controllers apart; it stays -1 unless the caller assigns it.
     */
    public int identifier = -1;
    /**
     * Static, so one choice is shared by every controller: it selects PDFView or PDFViewAlt both
     * for isSupported() and for the view that createView() builds.
     */
    public static boolean USE_NATIVE;

    /**
     * The container is created here and kept until dispose(); new Handler() binds to the Looper of
     * the calling thread.
     */
    public PDFViewController( IExtensionContext context )
    {
        _extContext = context;
        _viewContainer = new RotateLayout( _extContext.getActivity() );
        _handler = new Handler();
    }

    public static boolean isSupported()
    {
        if (USE_NATIVE)
        {
            return PDFView.isSupported();
        }
        else
        {
            return PDFViewAlt.isSupported();
        }
    }

    /**
     * Only stores the options and clears the loading flags; an already resolved _pdfFile or built
     * _view is kept. Because load() reads _options.filepath, this must be called first.
     */
    public boolean create(PDFViewOptions options)
    {
        Logger.d( TAG, "create()" );

        _isLoading = false;
        _shouldShowAfterLoad = false;
        _options = options;

        return true;
    }

    /**
     * Returns true only when a download was started. It returns false when the file is already
     * known, is local, is served from the cache, or when an exception was handled.
     */
    public boolean load()
    {
        Logger.d( TAG, "load()" );

        boolean loading = false;
        try
        {
            if (_pdfFile == null)
            {

                //  If the file is a network resource we need to download it prior to creating the PDF View
                //      If we don't have the file locally
                //

                if (URLUtil.isNetworkUrl( _options.filepath ))
                {
                    // With the "always" policy an existing cache file is used without any network
                    // access; any other policy downloads again and hands the policy on to the
                    // task.
                    if (_options.cachePolicy.equals( "always" ))
                    {
                        if (new File( getCacheFile( _options.filepath ) ).exists())
                        {
                            _pdfFile = new File( getCacheFile( _options.filepath ) );
                            createView();
                        }
                        else
                        {
                            loading = downloadFile();
                        }
                    }
                    else
                    {
                        loading = downloadFile();
                    }
                }
                else
                {
                    // A non-network path is used as given; if the file does not exist,
                    // createView() builds nothing and _view stays null.
                    _pdfFile = new File( _options.filepath );
                    createView();
                }

            }
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        return loading;
    }

    public boolean show(boolean reset)
    {
        Logger.d( TAG, "show()" );
        boolean shown = false;
        // While a download runs, or when load() has just started one, this returns false and only
        // remembers the request; the download callback later calls show() with the saved reset
        // flag.
        if (_isLoading || load() == true)
        {
            _shouldShowAfterLoad = true;
            _shouldResetAfterLoad = reset;
        }
        else
        {
            if (_pdfFile != null)
            {
                if (isSupported())
                {
                    if (_view == null)
                    {
                        createView();
                    }
                    if (_view == null)
                    {
                        // No view could be made from the file, so nothing is shown
                        return false;
                    }
                    try
                    {
                        ViewGroup root = _extContext.getActivity().findViewById( android.R.id.content );
                        // Calling show() twice without hide() makes addView throw because the
                        // container already has a parent; the exception is printed and false is
                        // returned.
                        root.addView( _viewContainer );
                        // The viewport is applied after the container is attached, so the layout
                        // params are set on a container that is already in the content root.
                        updateViewportAndOrientation();
                        shown = true;
                        _view.show( reset );
                        _extContext.dispatchEvent( "pdfview:shown", PDFViewEvent.formatForEvent( identifier ) );
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    try
                    {
                        // Without in-view support the document is opened in a separate activity
                        // that receives the absolute path and the identifier as extras.
                        Intent intent = new Intent( _extContext.getActivity(), OpenPDFActivity.class );
                        intent.putExtra( "filepath", _pdfFile.getAbsolutePath() );
                        intent.putExtra( "identifier", identifier );
                        _extContext.getActivity().startActivity( intent );
                        shown = true;
                    }
                    catch (Exception e)
                    {
                        Errors.handleException( e );
                    }
                }
            }
        }

        return shown;
    }

    public boolean hide()
    {
        Logger.d( TAG, "hide()" );
        boolean hidden = false;
        // Clearing the pending flag stops a download that finishes later from showing the view.
        _shouldShowAfterLoad = false;

        if (isSupported())
        {
            // Only a container that is attached to a parent is removed; otherwise nothing is
            // hidden, no event is sent and false is returned.
            if (_viewContainer != null && _viewContainer.getParent() != null)
            {
                try
                {
                    ViewGroup root = (ViewGroup) _viewContainer.getParent();
                    root.removeView( _viewContainer );
                    _view.hide();
                    hidden = true;
                    _extContext.dispatchEvent( "pdfview:hidden", PDFViewEvent.formatForEvent( identifier ) );
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        return hidden;
    }

    /**
     * The rect must not be null. It is stored even when the view is unsupported or not yet built,
     * and is applied on the next updateViewportAndOrientation() call, such as the one in show().
     */
    public boolean setViewport(Rect rect)
    {
        Logger.d( TAG, "setViewport( %s )", rect.toString() );
        _viewport = rect;
        if (isSupported() && _viewContainer != null)
        {
            updateViewportAndOrientation();
            return true;
        }
        return false;
    }

    /**
     * Returns true only when a view existed. In that case the container is dropped as well, after
     * which updateViewportAndOrientation() and hide() do nothing.
     */
    public boolean dispose()
    {
        Logger.d( TAG, "dispose()" );
        if (isSupported())
        {
            if (_downloadTask != null)
            {
                // Cancelling the task lets it end through the "Cancelled" path, which sends no
                // error event.
                _downloadTask.cancel( true );
                _downloadTask = null;
            }
            if (_view != null)
            {
                hide();
                _view.dispose();
                _viewContainer = null;
                _view = null;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 when in-view display is unsupported or no view has been built yet; totalPages()
     * follows the same rule.
     */
    public int currentPage()
    {
        if (isSupported())
        {
            if (_view != null)
            {
                return _view.currentPage();
            }
        }
        return -1;
    }

    public int totalPages()
    {
        if (isSupported())
        {
            if (_view != null)
            {
                return _view.totalPages();
            }
        }
        return -1;
    }


    public boolean setPage(int page)
    {
        if (isSupported())
        {
            if (_view != null)
            {
                return _view.setPage( page );
            }
        }
        return false;
    }


    /**
     * A rotation of the display changes the result of getViewRotation(), so the container's angle
     * is recomputed before the view resets its own layout.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        Logger.d( TAG, "onConfigurationChanged(): orientation=%d", newConfig.orientation );
        updateViewportAndOrientation();
        if (_view != null)
        {
            _view.resetView();
        }
    }

    /**
     * Applies the viewport size, position and rotation to the view container
     */
    private void updateViewportAndOrientation()
    {
        Logger.d( TAG, "updateViewportAndOrientation() view:%b container:%b", (_view!=null), (_viewContainer!=null) );
        if (_view == null)
            return;
        if (_viewContainer == null)
            return;

        try
        {
            if (_viewport == null)
            {
                Logger.d( TAG, "updateViewportAndOrientation(): viewport is null" );
                // Without a viewport the container fills the content root; its angle and
                // translation are left as they were.
                _viewContainer.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ) );
            }
            else
            {
                float rotation = getViewRotation();
                Logger.d( TAG, "updateViewportAndOrientation(): rotation=%f", rotation );
                // For example, a viewport of Rect(10, 20, 310, 420) gives a 300 by 400 container
                // moved to (10, 20), turned by the negative of the computed rotation.
                _viewContainer.setLayoutParams( getLayoutParamsForViewportAndOrientation() );
                _viewContainer.setAngle( -(int) rotation );

                _viewContainer.setTranslationX( _viewport.left );
                _viewContainer.setTranslationY( _viewport.top );
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }


    /**
     * The relative rotation of the view from the default orientation
     */
    private float getViewRotation()
    {
        if (_view == null)
            return 0;
        if (_viewContainer == null)
            return 0;
        // Orientation 0 means no fixed orientation, so no compensating rotation is applied.
        if (_options.orientation == 0)
            return 0;

        int defaultRotation = 0;
        int screenRotation = 0;
        int configOrientation = 0;
        int requestedOrientation = 0;
        try
        {
            // Only screenRotation affects the result; the requested orientation, configuration
            // orientation and defaultRotation are read for logging alone. A failure while reading
            // them returns 0.
            requestedOrientation = _extContext.getActivity().getRequestedOrientation();
            configOrientation = _extContext.getActivity().getResources().getConfiguration().orientation;
            Display display = _extContext.getActivity().getWindowManager().getDefaultDisplay();
            screenRotation = display.getRotation();

            Logger.d( TAG, "getViewRotation(): requestedOrientation = %d", requestedOrientation );
            Logger.d( TAG, "getViewRotation(): configOrientation    = %d", configOrientation );
            Logger.d( TAG, "getViewRotation(): screenRotation       = %d", screenRotation );
            Logger.d( TAG, "getViewRotation(): defaultRotation      = %d", defaultRotation );

        }
        catch (Exception e)
        {
            e.printStackTrace();
            return 0;
        }

        float rotation = 0;

        // Options 2, 3 and 4 map to 180, -90 and 90 degrees; any other value starts from 0.
        switch (_options.orientation)
        {
            case 2:
                rotation = 180;
                break;

            case 3:
                rotation = -90;
                break;

            case 4:
                rotation = 90;
                break;
        }

        // The screen rotation is subtracted, with ROTATION_270 added as +90 since that equals -270
        // modulo 360. For example, orientation 3 on a ROTATION_90 screen gives -90 - 90 = -180.
        switch (screenRotation)
        {
            case Surface.ROTATION_90:
                rotation -= 90;
                break;
            case Surface.ROTATION_180:
                rotation -= 180;
                break;
            case Surface.ROTATION_270:
                rotation += 90;
                break;
        }
        // Normalises into 0 to 359; the lowest possible sum, -270, becomes 90, and -180 from the
        // example above becomes 180.
        while (rotation < 0)
        {
            rotation += 360;
        }

        return rotation;
    }


    /**
     * Called only when _viewport is set. The WRAP_CONTENT values are immediately replaced by the
     * viewport's pixel width and height.
     */
    private FrameLayout.LayoutParams getLayoutParamsForViewportAndOrientation()
    {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT );

        layoutParams.width = _viewport.width();
        layoutParams.height = _viewport.height();

        return layoutParams;
    }


    private void createView()
    {
        Logger.d( TAG, "createView()" );

        try
        {
            // Builds at most one view, and only for a file that exists; a null _pdfFile throws
            // here and the exception is handled below.
            if (_options != null && _pdfFile.exists() && _view == null)
            {
                Logger.d( TAG, "createView(): creating new view" );
                // The load-complete event is sent before the view is constructed, so it fires even
                // if construction then fails.
                _extContext.dispatchEvent( "pdfview:load:complete", PDFViewEvent.formatForEvent( identifier ) );
                PDFViewSettings settings = new PDFViewSettings();
                settings.showDoneButton = _options.showDoneButton;
                settings.showTitle = _options.showTitle;
                settings.scrollDirection = _options.scrollDirection;
                settings.fitMode = _options.fitMode;

                // Both view implementations are built on a light dialog device-default theme
                // wrapped around the activity.
                ContextThemeWrapper contextWrapper = new ContextThemeWrapper( _extContext.getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog );

                if (USE_NATIVE)
                {
                    _view = new PDFView( contextWrapper, null );
                    _view.fromFile( _pdfFile, settings );
                    _view.setListener( this );
                }
                else
                {
                    _view = new PDFViewAlt( contextWrapper, null );
                    _view.fromFile( _pdfFile, settings );
                    _view.setListener( this );
                }
                _view.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ) );
                // Both implementations are cast to RelativeLayout to be added, so each must be a
                // RelativeLayout subclass.
                _viewContainer.addView( (RelativeLayout) _view );

                updateViewportAndOrientation();
            }
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }

    }


    private boolean downloadFile()
    {
        Logger.d( TAG, "downloadFile()" );
        // Returns false while a download is running so that a second one is not started; load()
        // then reports that it is not loading.
        if (_isLoading)
            return false;

        final String filepath = _options.filepath;
        final String localFile = getCacheFile( _options.filepath );
        // The options point at the local cache path once the download has succeeded, so a later
        // load() after a failed download downloads again.

        if (_downloadTask != null)
        {
            // Only one task is kept; an earlier unfinished one is cancelled before it is replaced.
            _downloadTask.cancel( true );
            _downloadTask = null;
        }
        _downloadTask = new DownloadTask()
        {

            protected void onPreExecute()
            {
                _isLoading = true;
                // Clearing the file makes load() treat the document as unresolved until the task
                // finishes.
                _pdfFile = null;

                _extContext.dispatchEvent( "pdfview:loading", PDFViewEvent.formatForEvent( identifier ) );
            }

            protected void onPostExecute(String error)
            {
                _isLoading = false;
                if (error == null)
                {
                    //  DONE
                    try
                    {
                        // Pointing the options at the cached copy means that, once downloaded, the
                        // document is read from the local file by later code that uses
                        // _options.filepath.
                        _options.filepath = localFile;
                        _pdfFile = new File( localFile );
                        createView();
                        // Shows the document only if show() was called during the download and
                        // hide() was not called after it.
                        if (_shouldShowAfterLoad)
                        {
                            show( _shouldResetAfterLoad );
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        _extContext.dispatchEvent( "pdfview:load:error", PDFViewEvent.formatForErrorEvent( identifier, -1, "Could not process result" ) );
                    }
                }
                else
                {
                    //  ERROR
                    if (!error.equals( "Cancelled" ))
                    {
                        try
                        {
                            JSONObject json = new JSONObject( error );
                            _extContext.dispatchEvent( "pdfview:load:error",
                                                       PDFViewEvent.formatForErrorEvent( identifier,
                                                                                         json.getInt( "errorCode" ),
                                                                                         json.getString( "error" ) ) );
                        }
                        catch (Exception e)
                        {
                            _extContext.dispatchEvent( "pdfview:load:error", PDFViewEvent.formatForErrorEvent( identifier, 0, error ) );
                        }
                    }
                }
            }
        };
        // The task receives the source URL, the target cache path and the cache policy, in that
        // order.
        _downloadTask.execute( filepath, localFile, _options.cachePolicy );

        return true;
    }


    private String getCacheFile(String url)
    {
        //  Get the file location
        File cacheFolder = new File( _extContext.getActivity().getFilesDir(), ".elsarix_files" );
        // mkdirs() runs on every call and does nothing when the folder already exists.
        cacheFolder.mkdirs();
        // The name comes from URLUtil.guessFileName, so two URLs that yield the same guessed name
        // share one cache file.
        File cacheFile = new File( cacheFolder, URLUtil.guessFileName( url, null, null ) );
        Logger.d( TAG, "getCacheFile(): %s", cacheFile.getAbsolutePath() );
        return cacheFile.getAbsolutePath();
    }


    @Override
    public void onDoneButtonClicked()
    {
        Logger.d( TAG, "onDoneButtonClicked()" );
        // Only hides the view; the view and the downloaded file are kept, so show() can display
        // them again.
        hide();
    }

    @Override
    public void onLinkClicked(String link)
    {
        // The click event is always sent; the link is opened externally only when the options do
        // not ask to override links.
        _extContext.dispatchEvent( "pdfview:link:click", PDFViewLinkEvent.formatForEvent( identifier, link ) );

        if (!_options.shouldOverrideLinks)
        {
            try
            {
                Uri uri = Uri.parse( link );
                Intent intent = new Intent( Intent.ACTION_VIEW, uri );
                // If no activity can handle the URI, startActivity throws, and that exception is
                // passed to the error handler.
                _extContext.getActivity().startActivity( intent );
            }
            catch (Exception e)
            {
                Errors.handleException( e );
            }
        }
    }

    public void removeEventListener( String type )
    {

    }

    public void addEventListener( String type )
    {

    }


    private IExtensionContext _extContext;
    private PDFViewOptions _options = null;
    private Handler _handler;

    /**
     * Null means the container fills the whole content root; set by setViewport().
     */
    private Rect _viewport = null;
    private RotateLayout _viewContainer = null;

    private IPDFView _view = null;
    private File _pdfFile = null;
    /**
     * True from the task's pre-execute step until its completion callback runs.
     */
    private boolean _isLoading = false;
    /**
     * Set by show() while a download is pending and cleared by hide(); _shouldResetAfterLoad
     * carries the reset argument to that later show().
     */
    private boolean _shouldShowAfterLoad = false;
    private boolean _shouldResetAfterLoad = false;
    private DownloadTask _downloadTask = null;

}
