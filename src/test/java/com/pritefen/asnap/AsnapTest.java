/*
 * Each test starts the real program through RunningProgram.start against a 120 by 200 device
 * screen. It then calls widget listeners on the UI thread and checks the window, clipboard, saved
 * file or adb server. Widgets are found by label text or by their place among the shell's
 * children, so the window's child order matters.
 */
package com.pritefen.asnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.Signature;
import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/** The jobs of the program's window, each through a run of the whole program. */
public class AsnapTest extends RunningProgram {
	@Test
	public void startShowsTheDeviceScreenInDemoMode() throws Exception {
		start();
		assertEquals("Captured image:", ui(() -> status(shell)));
		assertEquals(new Rectangle(0, 0, 120, 200), shownImage());
		assertTrue(ui(() -> button("License Device").isEnabled()));
		assertNull("no Copy in demo mode", button("Copy"));
		ImageData shown = ui(() -> ((Label) shell.getChildren()[shell.getChildren().length - 1]).getImage().getImageData());
		BufferedImage screen = ImageIO.read(SCREEN);
		int marked = 0;
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 120; x++) {
				org.eclipse.swt.graphics.RGB rgb = shown.palette.getRGB(shown.getPixel(x, y));
				// A pixel counts as marked when its colour, looked up through the image's palette,
				// differs from the screen file; the mask drops the alpha byte that getRGB returns.
				marked += (rgb.red << 16 | rgb.green << 8 | rgb.blue) == (screen.getRGB(x, y) & 0xffffff) ? 0 : 1;
			}
		}
		// The watermark must change more than 500 pixels but fewer than 120 * 200 / 2 = 12000, so
		// both a missing and a full-frame overlay fail.
		assertTrue("watermark drawn over part of the image", marked > 500 && marked < 120 * 200 / 2);
	}

	@Test
	public void refreshCapturesAgainAndRotateTurnsTheCapture() throws Exception {
		start();
		writeScreen(160, 90);
		click(button("Refresh"), SWT.Selection);
		assertEquals(new Rectangle(0, 0, 160, 90), shownImage());
		click(button("Rotate"), SWT.Selection);
		assertEquals(new Rectangle(0, 0, 90, 160), shownImage());

		// no frame from the device: placeholder, Save disabled, and nothing to rotate
		SCREEN.delete();
		click(button("Refresh"), SWT.Selection);
		assertEquals("Screen not available", ui(() -> status(shell)));
		assertEquals(new Rectangle(0, 0, 320, 240), shownImage());
		// The button labelled License Device is the one that saves once demo is off, as the save
		// test shows.
		assertFalse(ui(() -> button("License Device").isEnabled()));
		click(button("Rotate"), SWT.Selection);
		assertEquals(new Rectangle(0, 0, 320, 240), shownImage());
	}

	@Test
	public void forgedLicenseKeepsDemoMode() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(generator.generateKeyPair().getPrivate());
		signature.update("emulator-5554".getBytes());
		// The serial is signed with a key pair made here, so the file is well formed, yet demo
		// mode must stay on.
		Files.write(LICENSE.toPath(), signature.sign());
		start();
		assertTrue(app().demo);
		assertTrue(button("License Device") != null && button("Copy") == null);
	}

	@Test
	public void infoIconOpensTheLicenseDialog() throws Exception {
		start();
		// Child 1 is the info icon, clicked with a MouseUp event rather than Selection.
		click(ui(() -> shell.getChildren()[1]), SWT.MouseUp);
		Shell dialog = ui(() -> shell.getShells()[0]);
		assertTrue(ui(() -> ((Label) dialog.getChildren()[0]).getText()).contains("Demo Version"));
		Browser browser = ui(() -> (Browser) dialog.getChildren()[2]);
		waitFor("legal text shown", () -> ui(browser::getText).contains("ASnap License Agreement"));
		click(ui(() -> dialog.getChildren()[3]), SWT.Selection);
		assertTrue(ui(dialog::isDisposed));
	}

	@Test
	public void doneClosesTheWindowAndEndsTheProgram() throws Exception {
		start();
		click(button("Done"), SWT.Selection);
		// RunningProgram's security manager turns System.exit(0) into an exception with the
		// message exit 0, which start stores in ended.
		ui.join(30000);
		assertEquals("exit 0", ended.get().getMessage());
		assertTrue(display.isDisposed());
		// 5037 is the adb server's port; the connection must be refused, so the program must have
		// stopped the server.
		try (Socket adb = new Socket("127.0.0.1", 5037)) {
			throw new AssertionError("adb server still running");
		} catch (java.net.ConnectException expected) {
		}
	}

	@Test
	public void saveWritesTheShownImageAsPng() throws Exception {
		start();
		app().demo = false;
		// Refresh takes a new capture with demo off, because the saved file is compared pixel for
		// pixel with the screen.
		click(button("Refresh"), SWT.Selection);
		File saved = new File("target/saved.png").getAbsoluteFile();
		saved.delete();
		// asyncExec, because the save dialog holds the UI thread until it closes and this thread
		// must stay free to drive it with xdotool.
		display.asyncExec(() -> button("License Device").notifyListeners(SWT.Selection, new Event()));
		xdotool("search", "--sync", "--onlyvisible", "--name", "Save image...", "windowfocus", "--sync", "%1");
		xdotool("key", "ctrl+a");
		xdotool("type", saved.getPath());
		xdotool("key", "Return");
		waitFor("file written", () -> saved.length() > 0);
		// The file can have bytes before it is complete, so the test waits a little longer before
		// reading it.
		Thread.sleep(500);
		BufferedImage png = ImageIO.read(saved), screen = ImageIO.read(SCREEN);
		assertEquals(120, png.getWidth());
		assertEquals(200, png.getHeight());
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 120; x++) {
				assertEquals(screen.getRGB(x, y) & 0xffffff, png.getRGB(x, y) & 0xffffff);
			}
		}
	}

	@Test
	public void copyPutsTheScreenshotOnTheClipboard() throws Exception {
		start();
		asnap app = app();
		app.demo = false;
		// Runs on the UI thread, where the clipboard is used.
		display.syncExec(() -> new CopySelectionListener(app).widgetSelected(null));
		ImageData copied = ui(() -> (ImageData) app.clipboard.getContents(ImageTransfer.getInstance()));
		assertEquals(120, copied.width);
		assertEquals(200, copied.height);

		// no frame from the device: nothing to copy, and the window stays
		SCREEN.delete();
		click(button("Refresh"), SWT.Selection);
		display.syncExec(() -> new CopySelectionListener(app).widgetSelected(null));
		assertTrue(ui.isAlive());
	}
}
