package com.elsarix.pdfview;

/**
 * Callbacks from the PDF views, made only while a listener is set.
 */
public interface PDFViewListener
{
	/**
	 *  Triggered when the done button is clicked
	 */
	public void onDoneButtonClicked();
	
	
	/**
	 *  Triggered when a clickable link is tapped
	 */
	public void onLinkClicked(String url);

}
