/*
 * Selecting the attached widget starts a new capture on the application, passing the stored shell
 * as the window to draw into.
 */
package com.pritefen.asnap;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

final class RefreshSelectionListener extends SelectionAdapter
{
	private asnap app;
	private final Shell shell;
	
	RefreshSelectionListener(asnap application,Shell shell)
	{
		this.app=application;		
		this.shell = shell;
	}
	
	public final void widgetSelected(SelectionEvent event)
	{
		app.capture(shell);
	}

}
