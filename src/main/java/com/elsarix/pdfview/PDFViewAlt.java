/*
 * Wraps the barteksc PDFView with an overlay toolbar (done button and title) and a status label.
 * fromFile stores the file and settings, configures the library's builder (fit, scroll direction,
 * swipe, snapping, and the link, page, error and tap callbacks) to open at _lastPage, and shows
 * the toolbar or hides it. The public page numbers start at 1, while the library's start at 0.
 * Page changes update the status label and, after the first page of a load, hide the toolbar;
 * clicks on the document toggle it. Both kinds of request go through a Handler with a 200 ms
 * delay, and each new request cancels the one still waiting.
 */
package com.elsarix.pdfview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsarix.extension.pdfreader.R;
import com.github.barteksc.pdfviewer.link.LinkHandler;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.github.barteksc.pdfviewer.model.LinkTapEvent;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PDFViewAlt
        extends RelativeLayout
        implements OnPageChangeListener,
			   OnErrorListener,
			   OnTapListener,
			   IPDFView,
	           LinkHandler,
	           View.OnClickListener
{
	private static final String TAG = PDFViewAlt.class.getSimpleName();

	/**
	 * Delay in milliseconds before a queued show or hide runs. A newer request within this window
	 * replaces the older one.
	 */
	private static final int INTERACTION_DELAY = 200;

	private com.github.barteksc.pdfviewer.PDFView		_pdfView;
	private RelativeLayout		        _toolbar;
	private Button                      _done;
	private TextView                    _title;
	private TextView			        _statusText;

	private File						_file	= null;
	private PDFViewSettings             _settings;

	private PDFViewListener	    		_listener		= null;

	/**
	 * Stays false until the first onPageChanged after each load, so that first report does not
	 * hide the toolbar.
	 */
	private boolean             _hasShownFirstPage = false;
	/**
	 * Library page index (starting at 0) from the last page change; fromFile opens at this page,
	 * so a reload through show(false) returns to it.
	 */
	private int                 _lastPage = 0;
    /**
     * True only when the settings enable the done button or the title. While false, _showToolbar
     * does nothing.
     */
    private boolean             _toolbarActive = true;
	/**
	 * The last requested toolbar state. It is set even when the visibility was already correct,
	 * and toggleToolbar reads it.
	 */
	private boolean             _toolbarHidden = false;
    private long                _toolbarChangeTime = 0;


	///		CONSTRUCTOR
	///
	public PDFViewAlt(Context context)
	{
		super(context);
		init();
	}


	public PDFViewAlt(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}


	public PDFViewAlt(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}



	// IPDFVIEW
	///////////////////////////////////////////////////////////
	
	public static boolean isSupported()
	{
		return true;
	}
	
	@Override
	public int currentPage()
	{
		// Converts the library's 0-based index to a 1-based number. For example, library page 0 is
		// reported as 1.
		return _pdfView.getCurrentPage() + 1;
	}


	@Override
	public int totalPages()
	{
		return _pdfView.getPageCount();
	}


	@Override
	public boolean setPage(int index)
	{
		// Accepts 1 to totalPages(). With 10 pages, setPage(10) jumps to library page 9, while
		// setPage(0) and setPage(11) return false.
		if (index > totalPages() || index <= 0)
		{
			return false;
		}
		_pdfView.jumpTo(index - 1);
		return true;
	}


	@Override
	public void show(boolean changePageIfNeeded)
	{
		/// @note	Reload the file
		if (_pdfView != null)
		{
			try
			{
				// Resetting to 0 makes the reload start at the first page instead of the last page
				// seen.
				if (changePageIfNeeded)
					_lastPage = 0;

				// Relies on an earlier fromFile call having stored _file and _settings. Exceptions
				// from the reload end in the catch below.
				fromFile(_file, _settings);
			}
			catch (Exception e) 
			{
			}
		}
	}


	@Override
	public void hide()
	{
		/// @note	NOT SUPPORTED
	}


	@Override
	public void resetView()
	{
		if (_pdfView != null)
			_pdfView.resetZoom();
	}


	@Override
	public void fromFile(File file, PDFViewSettings settings)
	throws FileNotFoundException, IOException
	{
		Log.d(TAG, String.format("fromFile( %s (%s) )", file.getName(), file.getAbsolutePath()));
		_file = file;
		_settings = settings;

		if (_pdfView != null)
		{
			// Cleared so the new document's first page report keeps the toolbar as set below.
			_hasShownFirstPage = false;
			_toolbarActive = (settings.showDoneButton || settings.showTitle);
			// fitMode: 0 = both, 1 = width, 2 = height
			FitPolicy fitPolicy = FitPolicy.BOTH;
			// Values of fitMode other than 0, 1 and 2 keep the BOTH default.
			if (settings.fitMode == 0)
				fitPolicy = FitPolicy.BOTH;
			if (settings.fitMode == 2)
				fitPolicy = FitPolicy.HEIGHT;
			if (settings.fitMode == 1)
				fitPolicy = FitPolicy.WIDTH;

			_pdfView.fromFile(file)
					.defaultPage(_lastPage)
					.enableSwipe(true)
					.enableDoubletap(true)
					.swipeHorizontal(settings.scrollDirection != 1)
					.pageFitPolicy(fitPolicy)
					.pageFling(true)
					.pageSnap(true)
					.autoSpacing(true)
					.linkHandler(this)
					.onPageChange(this)
					.onError(this)
					.onTap(this)
					.load();

			_title.setText(file.getName());
			showDoneButton(settings.showDoneButton);
			showTitle(settings.showTitle);
			// Shows "1 / 0" until the library reports the real count through onPageChanged.
			updateStatusText(0,0);

			// Applied at once, without the handler delay, so the toolbar matches the settings
			// right after loading.
			if (_toolbarActive)
				_showToolbar();
			else
				_hideToolbar();
		}
	}

	
	@Override
	public void setListener(PDFViewListener listener)
	{
		_listener = listener;
	}
	
	
	@Override
	public void dispose() 
	{
		if (_done != null)
		{
			_done.setOnClickListener(null);
		}
		_listener = null;
	}
	
	
	@Override
	public void showDoneButton(boolean visible)
	{
		if (_done != null)
		{
			if (visible)
				_done.setVisibility(VISIBLE);
			else
				_done.setVisibility(GONE);
		}
	}
	
	
	@Override
	public void showTitle(boolean visible)
	{
		if (_title != null)
		{
			if (visible)
				_title.setVisibility(VISIBLE);
			else
				_title.setVisibility(GONE);
		}
	}


	/**
	 * Helpers
	 */
	private void init()
	{
		inflate(getContext(), R.layout.pdfviewalt, this);

		_pdfView = findViewById(R.id.pdfView);
		// ARGB colour: opaque white behind the pages.
		_pdfView.setBackgroundColor(0xFFFFFFFF);

		_toolbar = findViewById(R.id.toolbar);
		// ARGB colour: white with alpha 0xCC, so the document shows through the toolbar.
		_toolbar.setBackgroundColor(0xCCFFFFFF);

		_done = _toolbar.findViewById(R.id.done);
		_done.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (_listener != null)
				{
					_listener.onDoneButtonClicked();
				}
			}
		});

		_title = _toolbar.findViewById(R.id.title);
		_statusText = findViewById(R.id.status);

		// Clicks on the document reach onClick, which toggles the toolbar.
		_pdfView.setOnClickListener(this);
		
	}


	private void updateStatusText(int page, int pageCount)
	{
		if (_statusText != null)
		{
			// Page counts from 0 and the label adds 1. For example, page 2 of 5 reads "3 / 5".
			_statusText.setText(String.format("%d / %d", page + 1, pageCount));
		}
	}
	
	
	private void toggleToolbar()
	{
		// Decides from the last requested state, not from the toolbar's current visibility.
		if (_toolbarHidden)
			showToolbar();
		else
			hideToolbar();
	}


	private void showToolbar()
	{
		Log.d(TAG, "showToolbar()");
		// Clears every pending runnable on this handler, so only the latest show or hide runs,
		// INTERACTION_DELAY ms later.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(delayedShowToolbar, INTERACTION_DELAY);
	}


	private void hideToolbar()
	{
		Log.d(TAG, "hideToolbar()");
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(delayedHideToolbar, INTERACTION_DELAY);
	}
	
	
	private void _showToolbar()
	{
		Log.d(TAG, "_showToolbar()");
		if (_toolbarActive)
		{
			_toolbarHidden = false;
			// Visibility and the change time are touched only on a real change from GONE.
			if (_toolbar.getVisibility() == GONE)
			{
				_toolbarChangeTime = System.currentTimeMillis();
				_toolbar.setVisibility(VISIBLE);
			}
		}
	}


	private void _hideToolbar()
	{
		Log.d(TAG, "_hideToolbar()");
		// Unlike showing, hiding does not check _toolbarActive, so it applies to an inactive
		// toolbar too.
		_toolbarHidden = true;
		if (_toolbar.getVisibility() == VISIBLE)
		{
			_toolbarChangeTime = System.currentTimeMillis();
			_toolbar.setVisibility(GONE);
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds this view.
	 */
	private Handler     handler = new Handler();

	private Runnable    delayedHideToolbar = new Runnable()
	{
		@Override
		public void run()
		{
			_hideToolbar();
		}
	};
	private Runnable    delayedShowToolbar = new Runnable()
	{
		@Override
		public void run()
		{
			_showToolbar();
		}
	};
	

	// ON PAGE CHANGE LISTENER
	///////////////////////////////////////////////////////////

	@Override
	public void onPageChanged(int page, int pageCount)
	{
		Log.d(TAG, String.format("onPageChanged( %d, %d )", page, pageCount));
		// Kept so that a reload through show(false) reopens this page.
		_lastPage = page;
		updateStatusText(page, pageCount);
		
		// The first report after a load only sets the flag. Each later page change schedules a
		// hide.
		if (_hasShownFirstPage)
			hideToolbar();
		else
			_hasShownFirstPage = true;
	}
	
	
	@Override
	public boolean onTap(MotionEvent e)
	{
		// Returning false leaves the tap unconsumed.
		return false;
	}


	@Override
	public void onError(Throwable t)
	{
		Log.d(TAG, "onError()");
	}


	@Override
	public void onClick(View view)
	{
		Log.d(TAG, "onClick()");
		toggleToolbar();
	}
	

	@Override
	public void handleLinkEvent(LinkTapEvent event)
	{
		String uri = event.getLink().getUri();
		Integer page = event.getLink().getDestPageIdx();
		
		// A non-empty URI takes precedence and goes to the listener; only when there is none is
		// the destination page used.
		if (uri != null && !uri.isEmpty())
			handleUri(uri);
		else if (page != null)
			handlePage(page);
		
	}


	private void handleUri(String uri)   
	{
		if (_listener != null)
		{
			_listener.onLinkClicked(uri);
		}
	}


	private void handlePage(int page)  
	{
		// The link's page index is passed straight to the library, which counts from 0, unlike
		// setPage, which subtracts 1.
		_pdfView.jumpTo(page);
	}

}
