/*
 * A RelativeLayout that inflates a layout with a page pager, a toolbar holding a done button and a
 * title, and a status label. fromFile hands the file path to the pager, and the status label shows
 * "current / count" again after each load and each page selection. The page query and navigation
 * methods return fixed values (-1 or false) and do nothing else. dispose detaches this view's
 * listeners and closes the pager's adapter. Every field is looked up in init, so init must run
 * before any other method.
 */
package com.elsarix.pdfview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elsarix.extension.pdfreader.R;
import com.elsarix.pdfview.view.PDFViewPager;
import com.elsarix.pdfview.view.adapter.PDFPagerAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PDFView
	extends RelativeLayout
	implements ViewPager.OnPageChangeListener, IPDFView
{
	private static final String TAG = PDFView.class.getSimpleName();

	private PDFViewPager		_pdfViewPager;
	private TextView			_statusText;
	private LinearLayout		_toolbar;
	private Button _done;


	private File						_file	= null;

	private PDFViewListener			_listener		= null;


	///		CONSTRUCTOR
	///
	public PDFView(Context context)
	{
		super(context);
		// Each constructor calls init, so the child views exist before any caller can use this
		// view.
		init();
	}


	public PDFView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}


	public PDFView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}



	// IPDFVIEW
	///////////////////////////////////////////////////////////

	@Override
	public int currentPage()
	{
		/// @note	NOT SUPPORTED
		return -1;
	}


	@Override
	public int totalPages()
	{
		/// @note	NOT SUPPORTED
		return -1;
	}


	@Override
	public boolean setPage(int index)
	{
		/// @note	NOT SUPPORTED
		return false;
	}


	@Override
	public void show(boolean changePageIfNeeded)
	{
		/// @note	NOT SUPPORTED
	}


	@Override
	public void hide()
	{
		/// @note	NOT SUPPORTED
	}


	public void setScrollDirection(int scrollDirection)
	{
		/// @note	NOT SUPPORTED
	}


	@Override
	public void resetView()
	{

	}


	@Override
	public void fromFile(File file, PDFViewSettings settings)
	throws FileNotFoundException, IOException
	{
		Log.d(TAG, String.format("fromFile( %s )", file.getAbsolutePath()));
		// The file is kept even when no pager was found, but nothing is loaded in that case.
		_file = file;

		if (_pdfViewPager != null)
		{
			_pdfViewPager.load(file.getAbsolutePath());
			// Refreshes the label from the pager's current item and the adapter's count once
			// loading is done.
			updateStatusText();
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
		// Without this removal, later page selections would still reach onPageSelected and write
		// to the status label.
		_pdfViewPager.removeOnPageChangeListener(this);
		
		((PDFPagerAdapter)_pdfViewPager.getAdapter()).close();
		
		// Clearing the listener means a done click that arrives later is ignored by the check in
		// init.
		_listener = null;
		
		_file = null;
	}
	
	
	@Override
	public void showDoneButton(boolean visible)
	{
		if (visible)
			_done.setVisibility(VISIBLE);
		else
			_done.setVisibility(GONE);
	}
	
	
	@Override
	public void showTitle(boolean visible)
	{
		// The title view is looked up by id inside the toolbar on every call; no reference to it
		// is kept.
		if (visible)
			_toolbar.findViewById(R.id.title).setVisibility(VISIBLE);
		else
			_toolbar.findViewById(R.id.title).setVisibility(GONE);
	}


	/**
	 * Helpers
	 */
	private void init()
	{
		// Attaches the layout's children to this view, so the findViewById calls below search
		// them.
		inflate(getContext(), R.layout.pdfview, this);

		_toolbar = findViewById(R.id.toolbar);
		
		_pdfViewPager = findViewById(R.id.pdfViewPager);
		_pdfViewPager.addOnPageChangeListener(this);

		_done = _toolbar.findViewById(R.id.done);
		_done.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Clicks are forwarded only while a listener is set; setListener and dispose
				// change that.
				if (_listener != null)
				{
					_listener.onDoneButtonClicked();
				}
			}
		});
		
		_statusText = findViewById(R.id.status);
	}


	private void updateStatusText()
	{
		if (_statusText != null)
		{
			// The pager's item index starts at 0 and the label adds 1. For example, item 0 of 12
			// pages reads "1 / 12".
			_statusText.setText(String.format("%d / %d", _pdfViewPager.getCurrentItem() + 1, _pdfViewPager.getAdapter().getCount()));
		}
	}



	// ON PAGE CHANGE LISTENER
	///////////////////////////////////////////////////////////

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}


	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}


	@Override
	public void onPageSelected(int position)
	{
		updateStatusText();
	}

	
	public static boolean isSupported()
	{
		// Always reports support, with no check of the device.
		return true;
	}
	
}
