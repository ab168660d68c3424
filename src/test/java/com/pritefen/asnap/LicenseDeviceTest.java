package com.pritefen.asnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.junit.Test;

/** In a JVM of its own: the web browser is reached through AWT, which stays loaded. */
public class LicenseDeviceTest extends RunningProgram {
	static final File BROWSER_LOG = new File("target/browser.log");

	/** Clicks and returns the page that the stand-in browser was then asked to open. */
	String pageOpenedBy(Control control, int type) throws Exception {
		BROWSER_LOG.delete();
		click(control, type);
		waitFor("browser started", () -> BROWSER_LOG.length() > 0);
		return Files.readString(BROWSER_LOG.toPath()).trim();
	}

	@Test
	public void licenseDeviceOpensThePurchasePageAndStartsTheChecker() throws Exception {
		start();
		assertEquals("https://store.example/ppcscp/buyASnap.php?id=emulator-5554",
				pageOpenedBy(button("License Device"), SWT.Selection));
		DeviceMonitorThread checker = app().licenseChecker;
		Thread.sleep(6000);
		// After 6 seconds the licence checker must still be running, and once Done ends the
		// program it must have stopped.
		assertTrue("checker still running", checker.isAlive());
		click(button("Done"), SWT.Selection);
		ui.join(30000);
		assertFalse(checker.isAlive());
	}

	@Test
	public void logoAndDialogLinkOpenTheVendorSites() throws Exception {
		start();
		// Child 0 is the logo, clicked with MouseUp.
		assertEquals("http://www.vendor-products.example", pageOpenedBy(ui(() -> shell.getChildren()[0]), SWT.MouseUp));
		click(ui(() -> shell.getChildren()[1]), SWT.MouseUp);
		// The link is the second child of the first dialog shell, which the info icon opened.
		Control link = ui(() -> shell.getShells()[0].getChildren()[1]);
		assertEquals("http://www.vendor.example", pageOpenedBy(link, SWT.Selection));
	}
}
