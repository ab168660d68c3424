/*
 * Selection listener that closes the shell it was given whenever the widget it is attached to is
 * selected.
 */
package com.pritefen.asnap;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

final class CloseSelectionListener extends SelectionAdapter
{
	private final Shell shell;
	
	CloseSelectionListener(asnap application,Shell shell)
	{
		
		this.shell = shell;		
	}
	
	public final void widgetSelected(SelectionEvent event)
	{
		shell.close();
	}

}
