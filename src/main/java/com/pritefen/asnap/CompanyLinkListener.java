/*
 * When the link fires an event, opens the fixed web address through the application's static
 * browser helper, using the stored shell.
 */
package com.pritefen.asnap;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

final class CompanyLinkListener implements Listener
{
	private final Shell shell;
	
	CompanyLinkListener(LicenseDialog dialog, Shell shell)
	{
		this.shell = shell;		
	}

	public final void handleEvent(Event event) 
	{
		asnap.openBrowser("http://www.vendor.example", shell);
	}
	

}
