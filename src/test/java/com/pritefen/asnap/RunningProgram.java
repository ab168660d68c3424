package com.pritefen.asnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TypedListener;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Runs the real program through main, in this JVM on the X display, against Debian's adb and the
 * device stand-in in stubs/ serving an image that the test writes. System.exit is turned into an
 * exception so that the program's end can be seen.
 */
abstract class RunningProgram {
	static final File SCREEN = new File("target/screen.png");
	/**
	 * Deleted after every test, so a licence written by one test never reaches the next.
	 */
	static final File LICENSE = new File("target/classes/emulator-5554_license.dat");
	static Process device;

	Thread ui;
	final AtomicReference<Throwable> ended = new AtomicReference<>();
	Display display;
	Shell shell;

	@BeforeClass
	public static void startDevice() throws Exception {
		device = startStandIn(5555);
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				// Thrown in the thread that called exit, which is the ui thread when main exits,
				// so start records it in ended.
				throw new SecurityException("exit " + status);
			}
		});
	}

	@AfterClass
	public static void stopDevice() throws Exception {
		System.setSecurityManager(null);
		device.destroy();
		device.waitFor();
	}

	/** A new adb server finds the device afresh, as at a user's start. */
	@Before
	public void screen() throws Exception {
		writeScreen(120, 200);
		// The next adb command starts a new server, which looks for devices again.
		new ProcessBuilder("adb", "kill-server").start().waitFor();
	}

	@After
	public void close() throws Exception {
		LICENSE.delete();
		if (ui != null && ui.isAlive()) {
			// Closing the shell on the UI thread lets main return; the join waits up to 30
			// seconds.
			display.syncExec(() -> shell.close());
			ui.join(30000);
		}
	}

	static Process startStandIn(int port) throws Exception {
		File log = new File("target/device-" + port + ".log");
		log.delete();
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/device/DeviceStandIn.java", SCREEN.getPath(), String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(log).start();
		waitFor("device listening", () -> log.length() > 0);
		return process;
	}

	/** A picture whose every pixel differs from its neighbours. */
	static void writeScreen(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Pixel (3, 4), for example, gets red 6, green 4 and blue 7.
				image.setRGB(x, y, (x * 2) << 16 | y << 8 | (x + y) & 0xff);
			}
		}
		ImageIO.write(image, "png", SCREEN);
	}

	/** Starts the program as a user does and waits for its first capture. */
	void start() throws Exception {
		ui = new Thread(() -> {
			try {
				asnap.main(new String[0]);
			} catch (Throwable t) {
				ended.set(t);
			}
		});
		ui.start();
		// Retries until main has made its display and a shell with the program's title exists.
		waitFor("window shown", () -> (display = Display.findDisplay(ui)) != null && ui(() -> {
			for (Shell s : display.getShells()) {
				if (s.getText().startsWith("ASnap - Easy images")) {
					shell = s;
				}
			}
			return shell != null;
		}));
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long until = System.currentTimeMillis() + 30000;
		while (true) {
			try {
				if (condition.call()) {
					return;
				}
			} catch (RuntimeException notYet) {
				// the display is still being made
			}
			// Fails with the given message once 30 seconds have passed, polling every 200 ms.
			assertTrue(what, System.currentTimeMillis() < until);
			Thread.sleep(200);
		}
	}

	<T> T ui(Callable<T> call) {
		AtomicReference<T> result = new AtomicReference<>();
		display.syncExec(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				// Wraps checked exceptions so that they can leave the Runnable.
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	static String status(Shell s) {
		// The status label is the shell's second-to-last child, and the image label is the last.
		return ((Label) s.getChildren()[s.getChildren().length - 2]).getText();
	}

	Button button(String text) {
		return ui(() -> {
			for (Control c : shell.getChildren()) {
				if (c instanceof Button && ((Button) c).getText().equals(text)) {
					return (Button) c;
				}
			}
			// Null when no button has that text, which is how the missing Copy button is checked.
			return null;
		});
	}

	void click(Control control, int type) {
		// Runs the control's listeners directly with an empty event, with no real input.
		display.syncExec(() -> control.notifyListeners(type, new Event()));
	}

	Rectangle shownImage() {
		return ui(() -> ((Label) shell.getChildren()[shell.getChildren().length - 1]).getImage().getBounds());
	}

	asnap app() throws Exception {
		// The asnap instance is reached through the Refresh button's first selection listener,
		// unwrapped from SWT's TypedListener, and its private owner field.
		Object listener = ui(() -> ((TypedListener) button("Refresh").getListeners(SWT.Selection)[0]).getEventListener());
		Field owner = RefreshListener.class.getDeclaredField("owner");
		owner.setAccessible(true);
		return (asnap) owner.get(listener);
	}

	static void xdotool(String... args) throws Exception {
		// Prefixes timeout 30, so a hanging xdotool ends, and the call must exit with 0.
		String[] command = new String[args.length + 3];
		command[0] = "timeout";
		command[1] = "30";
		command[2] = "xdotool";
		System.arraycopy(args, 0, command, 3, args.length);
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}
}
