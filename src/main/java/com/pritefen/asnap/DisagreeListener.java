/*
 * Declining the license ends the program. The handler closes the dialog shell, then stops the JVM
 * with exit status zero.
 */
package com.pritefen.asnap;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

final class DisagreeListener implements Listener
{
	private final Shell shell;
	
	DisagreeListener(LicenseDialog dialog,Shell shell)
	{
		
		this.shell = shell;		
	}

	public final void handleEvent(Event event) 
	{
		shell.close();
		System.exit(0);
	}
	

}
