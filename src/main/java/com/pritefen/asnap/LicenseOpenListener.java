/*
 * On mouse release, opens a license dialog in view-only mode, with the demo flag taken from the
 * application. That dialog shows a single OK button instead of agree and decline buttons.
 */
package com.pritefen.asnap;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Shell;

final class LicenseOpenListener implements MouseListener
{
	private final Shell shell;
	private asnap app;
	
	LicenseOpenListener(asnap application, Shell shell)
	{
		this.app=application;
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
		new LicenseDialog(shell,app.demo,false);
	}
	

}
