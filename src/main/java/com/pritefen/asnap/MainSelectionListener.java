/*
 * Selecting the attached widget asks the application to search for a device through findDevice.
 */
package com.pritefen.asnap;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class MainSelectionListener extends SelectionAdapter
{
	private asnap app;
	
	MainSelectionListener(asnap application)
	{
		this.app=application;		
	}
	
	public final void widgetSelected(SelectionEvent event)
	{
		app.findDevice();
	}

}
