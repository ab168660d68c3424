/*
 * Passes a button selection to save on the asnap instance, always with the shell fixed at
 * construction; the event itself is never read.
 */
package com.pritefen.asnap;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

final class SaveSelectionListener extends SelectionAdapter
{
	private asnap app;
	private final Shell shell;

	SaveSelectionListener(asnap application,Shell shell)
	{
		this.app=application;
		this.shell = shell;
	}

	/**
	 * Saves the shown image, or in demo mode opens the purchase page.
	 */
	public final void widgetSelected(SelectionEvent event)
	{
		app.save(shell);
	}

}
