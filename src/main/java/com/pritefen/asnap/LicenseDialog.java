/*
 * Builds and opens the license window as a single-column grid: a version label, a site link, an
 * embedded browser showing the bundled legal.html, and a button row. With agree set, the widgets
 * go straight into the parent shell, where agreeing closes that shell and declining exits the
 * program. Otherwise a separate child dialog is built. All work happens in the constructor, which
 * opens the window and returns without running an event loop.
 */
package com.pritefen.asnap;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public final class LicenseDialog extends Dialog
{

	/**
	 * Displays license information in a browser window
	 * 
	 * @param shell - parent shell
	 * @param demo - if it's a demo version
	 * @param agree- whether to display the "do you agree" section
	 */
	public LicenseDialog(Shell shell,boolean demo,boolean agree)
	{
		super(shell);
		final Shell dialog;
		
		if(agree)
		{
			dialog= shell;
		}
		else
		{
			// DIALOG_TRIM gives the child a title bar and close box, and the parent shell owns it.
			dialog= new Shell (shell,SWT.DIALOG_TRIM);
		}
         
        dialog.setText("ASnap");

        final GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        dialog.setLayout(gridLayout);

        final Label versionLabel = new Label(dialog, SWT.NONE);
        if(demo)
        {
        	versionLabel.setText("ASnap Android Image Capture Demo Version 1.0"
        			+ "\nCopyright Vendor Co 2011, all rights reserved ");
        }
        else
        {
        	versionLabel.setText("ASnap Android Image Capture Version 1.0"
        			+ "\nCopyright Vendor Co 2011, all rights reserved ");
        }
        versionLabel.setAlignment(SWT.CENTER);
        final GridData gridData = new GridData (GridData.HORIZONTAL_ALIGN_CENTER);
        // The 400-pixel hint fixes the label's preferred width. Together with the browser's 440,
        // it sets the packed window width.
        gridData.widthHint = 400;
        versionLabel.setLayoutData(gridData);
        
        final Link website= new Link(dialog,SWT.CENTER);
        if(demo)
        {
        	website.setText("Find out more at <a>http://www.vendor-products.example</a>");
        }
        else
        {
        	website.setText("Vendor Co <a>http://www.vendor-products.example</a>");
        }
        website.setLayoutData(new GridData (GridData.HORIZONTAL_ALIGN_CENTER));
        // Clicking the link opens the site through CompanyLinkListener, with the dialog shell
        // passed as the browser's parent.
        website.addListener(SWT.Selection, new CompanyLinkListener(this,dialog));
        
        final Browser browser= new Browser(dialog,SWT.NONE);
        final GridData browserData= new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
        browserData.widthHint= 440;
        browserData.heightHint= 400;
        browser.setLayoutData(browserData);
        
		// The page is looked up on the classpath relative to this class's package.
		final InputStream legalStream= this.getClass().getResourceAsStream("legal.html");
		byte[] bytes= null;
		BufferedInputStream bis= null;
		try
		{
			bis= new BufferedInputStream (legalStream);
			bytes= bis.readAllBytes();
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
		}
		finally
		{
			// Closing the buffered wrapper also closes the resource stream under it. A failure
			// during close is ignored.
			try
			{
				if(bis!=null)
				{
					bis.close();
				}
			}
			catch(IOException ioe)
			{
				
			}
		}
        // The bytes are decoded with the platform default charset.
        browser.setText(new String(bytes));
        
        final Button okButton= new Button(dialog,SWT.PUSH);
        if(agree)
        {
        	okButton.setText("I Agree");
        }
        else
        {
        	okButton.setText("OK");
        }
        okButton.setLayoutData(new GridData (GridData.HORIZONTAL_ALIGN_CENTER));
        // The I Agree and OK buttons both use AgreeListener, so either one closes the dialog
        // shell.
        okButton.addListener(SWT.Selection,new AgreeListener(this,dialog));
        
        if(agree)
        {
        	final Button noAgreeButton= new Button(dialog,SWT.PUSH);
        	noAgreeButton.setText("I do not Agree");
        	noAgreeButton.setLayoutData(new GridData (GridData.HORIZONTAL_ALIGN_CENTER));
        	noAgreeButton.addListener(SWT.Selection,new DisagreeListener(this,dialog));
        }

		
		// pack sizes the window to its widgets' preferred sizes before it is shown.
		dialog.pack();
		dialog.open();
		
	}	
}
