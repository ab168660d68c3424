/*
 * Mouse listener that opens the product website through the application's static browser helper
 * when a button is released. Press and double-click are ignored.
 */
package com.pritefen.asnap;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Shell;

final class WebsiteLinkListener implements MouseListener
{
	private final Shell shell;

	WebsiteLinkListener(asnap application, Shell shell)
	{
		this.shell = shell;
	}
	
	public final void mouseDoubleClick(MouseEvent event)
	{
		
	}

	public final void mouseDown(MouseEvent event) 
	{

	}

	public final void mouseUp(MouseEvent event) 
	{
		asnap.openBrowser("http://www.vendor-products.example", shell);
	}
	

}
