package com.pritefen.asnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.junit.Test;

/** In a JVM of its own: the web browser is reached through AWT, which stays loaded. */
public class LicenseDeviceTest extends RunningProgram {
	@Test
	public void licenseDeviceOpensThePurchasePageAndStartsTheChecker() throws Exception {
		File log = new File("target/browser.log");
		log.delete();
		start();
		click(button("License Device"), SWT.Selection);
		waitFor("browser started", () -> log.length() > 0);
		assertEquals("https://store.example/ppcscp/buyASnap.php?id=emulator-5554", Files.readString(log.toPath()).trim());
		DeviceMonitorThread checker = app().licenseChecker;
		Thread.sleep(6000);
		assertTrue("checker still running", checker.isAlive());
		click(button("Done"), SWT.Selection);
		ui.join(30000);
		assertFalse(checker.isAlive());
	}
}
