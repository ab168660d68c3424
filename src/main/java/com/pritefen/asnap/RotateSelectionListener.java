/*
 * Replaces the application's screenshot with its rotated copy, then redraws it into the stored
 * shell.
 */
package com.pritefen.asnap;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

final class RotateSelectionListener extends SelectionAdapter
{
	private asnap app;
	private final Shell shell;
	
	RotateSelectionListener(asnap application,Shell shell)
	{
		this.app=application;		
		this.shell = shell;
	}
	
	public final void widgetSelected(SelectionEvent event)
	{
		// Before any capture exists, the click does nothing.
		if(app.screenshot!=null)
		{
			app.screenshot= app.screenshot.getRotated();
			app.showImage(shell);
		}
	}

}
