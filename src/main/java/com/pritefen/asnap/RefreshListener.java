/*
 * Button handler that retakes the screenshot: each selection calls the owner's capture with the
 * shell given at construction, which refreshes the displayed image.
 */
package com.pritefen.asnap;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

final class RefreshListener extends SelectionAdapter {
	private asnap owner;
	private final Shell shell;

	RefreshListener(asnap owner, Shell shell) {
		this.owner = owner;
		this.shell = shell;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		owner.capture(shell);
	}
}
