/*
 * Passes a button selection to copy on the asnap instance given at construction; the event is
 * never read, so a null event works.
 */
package com.pritefen.asnap;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class CopySelectionListener extends SelectionAdapter
{
	private asnap app;

	CopySelectionListener(asnap application)
	{
		this.app=application;
	}

	/**
	 * Copies the screenshot to the clipboard, or in demo mode opens the purchase page.
	 */
	public final void widgetSelected(SelectionEvent event)
	{
		app.copy();
	}

}
