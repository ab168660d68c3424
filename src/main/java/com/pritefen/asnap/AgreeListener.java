package com.pritefen.asnap;

import java.io.File;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

final class AgreeListener implements Listener
{
	private final Shell shell;
	
	AgreeListener(LicenseDialog dialog, Shell shell)
	{
		
		this.shell = shell;		
	}


	public final void handleEvent(Event event) 
	{
		// On macOS only, makes sure the support directory exists before closing. mkdir creates one
		// level and its result is ignored.
		if(System.getProperty("os.name").startsWith("Mac OS"))
		{
			final String dirName= new String("/Library/Application Support/ASnap");
			final File dir= new File(dirName);
			if(!dir.exists())
			{
				//make sure the application support directory exists, and make it if it doesn't
				dir.mkdir();
			}
		}
		shell.close();
	}
}
