/*
 * Grabs the screen of the single attached Android device over adb and shows it in a window, where
 * the user can refresh, save or copy it. The constructor builds the whole window and runs the SWT
 * event loop itself, so main only continues once the window is closed. A device's license is a
 * signature file keyed by its serial number. If it does not verify, the app runs in demo mode: a
 * half-transparent text watermark is drawn over every capture, and save and copy open a purchase
 * page instead. Button listeners call back into capture, save and copy, which share the
 * screenshot, the demo flag and the image label.
 */
package com.pritefen.asnap;

import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.IDevice;
import com.android.ddmlib.Log;
import com.android.ddmlib.RawImage;
import com.android.ddmlib.TimeoutException;
import com.android.ddmuilib.ImageLoader;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.bouncycastle.openssl.PEMReader;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class asnap {
	private Label logo;
	private Label status;
	Label imageLabel;
	private Label info;
	private Button saveButton;

	IDevice device;
	RawImage screenshot;
	Clipboard clipboard;
	Display display;
	Shell shell;
	private String installDir;
	private String adbPath;
	/**
	 * buyLicense starts a checker only while this is null; after the event loop ends it is told to
	 * quit.
	 */
	DeviceMonitorThread licenseChecker = null;

	/**
	 * Only set in demo mode; showImage paints the watermark with it.
	 */
	private Color overlayColor = null;

	/**
	 * Only built in demo mode; showImage fills and outlines it over each capture.
	 */
	private Path logoPath = null;

	/**
	 * Starts true and is replaced in the constructor by the license result; capture display, save
	 * and copy all branch on it.
	 */
	boolean demo = true;

	private asnap(final Display display) {
		installDir = "";
		try {
			// Derives the install directory from where the running code was loaded, cut at the jar
			// or Windows launcher name; e.g. "/opt/tool/asnap.jar" becomes "/opt/tool/", while a
			// path containing neither name is kept whole with a separator appended.
			installDir = new File(asnap.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).getPath();
			installDir = installDir.split("asnap.jar")[0];
			installDir = installDir.split("ASnap.exe")[0];	// for windows
			if (!installDir.endsWith(File.separator)) {
				installDir += File.separator;
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
			showError("Cannot find installed directory");
		}

		this.display = display;

		clipboard = new Clipboard(display);

		shell = new Shell(display);
		// On macOS the license support directory must exist first: the dialog is shown and events
		// are pumped until the directory appears or the shell is closed, then a fresh shell is
		// made for the main window.
		if (System.getProperty("os.name").startsWith("Mac OS")) {
			final File licenseBundle;
			if (!(licenseBundle = new File("/Library/Application Support/ASnap")).exists()) {
				new LicenseDialog(shell, demo, true);
				while ((!shell.isDisposed()) && !licenseBundle.exists()) {
					if (!display.readAndDispatch()) {
						display.sleep();
					}
				}
				shell = new Shell(display);	// restart
			}
		}
		shell.setImage(new Image(display, getClass().getResourceAsStream("asnap32x32.ico")));

		// findDevice exits the process through showError whenever it cannot find exactly one
		// device, so execution only reaches the next line with a device.
		device = findDevice();

		String serialNumber = device.getSerialNumber();

		// The returned path is discarded; on macOS this call creates the support directory if it
		// is missing.
		licenseFile(device.getSerialNumber());

		boolean validLicense = verifyLicense(serialNumber);

		// Demo mode covers any serial whose license file is missing or fails verification.
		demo = !validLicense;

		if (demo) {
			new DeviceMonitorThread(this, device, this, true);
		}

		if (demo) {
			// The watermark text is turned into a Path once here and reused for every capture; if
			// the platform cannot build paths, the display is disposed and the constructor returns
			// early.
			final Font font = new Font(display,
					"Arial",
					50,
					SWT.BOLD);

			overlayColor = display.getSystemColor(SWT.COLOR_RED);
			try {

				logoPath = new Path(display);
				logoPath.addString("ASnap", 0, 0, font);
			} catch (SWTException e) {
				System.out.println(e.getMessage());
				display.dispose();
				return;
			}
		}
		shell.setText("ASnap - Easy images of your Android Phone");


		// Licensed mode needs one more column for Copy, so the logo spans all but the last column
		// with the info icon after it, and Refresh, Rotate, Save, the optional Copy and Done fill
		// exactly one row.
		int nCols = demo? 4:5;
		final Display shellDisplay = shell.getDisplay();
		shell.setLayout(new GridLayout(nCols, true));


		Image tagImage;
		if (demo) {
			tagImage = new Image(shellDisplay, asnap.class.getResourceAsStream("asnapTag250demo.png"));
		}
		else {
			tagImage = new Image(shellDisplay, asnap.class.getResourceAsStream("asnapTag250.png"));
		}

		logo = new Label(shell, SWT.NONE);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gd.horizontalSpan = nCols-1;
		logo.setLayoutData(gd);
		logo.setImage(tagImage);
		logo.addMouseListener(new WebsiteLinkListener(this, shell));

		info = new Label(shell, SWT.NONE);
		Image infoImage = new Image(shellDisplay, asnap.class.getResourceAsStream("infoIcon.png"));
		info.setImage(infoImage);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
		info.setLayoutData(gd);
		info.addMouseListener(new LicenseOpenListener(this, shell));

		final Button refreshButton = new Button(shell, SWT.PUSH);
		refreshButton.setText("Refresh");
		gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gd.widthHint = 80;
		refreshButton.setLayoutData(gd);
		refreshButton.addSelectionListener(new RefreshListener(this, shell));

		final Button rotateButton = new Button(shell, SWT.PUSH);
		rotateButton.setText("Rotate");
		gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gd.widthHint = 80;
		rotateButton.setLayoutData(gd);
		rotateButton.addSelectionListener(new RotateSelectionListener(this, shell));

		saveButton = new Button(shell, SWT.PUSH);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		// In demo mode this button becomes the default button and its listener's save call is
		// diverted to buyLicense.
		if (demo) {
			saveButton.setText("License Device");
			shell.setDefaultButton(saveButton);
			gd.widthHint = 110;
		}
		else {
			saveButton.setText("Save");
			gd.widthHint = 90;
		}
		saveButton.setLayoutData(gd);
		saveButton.addSelectionListener(new SaveSelectionListener(this, shell));

		if (!demo) {
			final Button copyButton = new Button(shell, SWT.PUSH);
			copyButton.setText("Copy");
			copyButton.setToolTipText("Copy the screenshot to the clipboard");
			gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
			gd.widthHint = 90;
			copyButton.setLayoutData(gd);
			copyButton.addSelectionListener(new CopySelectionListener(this));
		}

		final Button closeButton = new Button(shell, SWT.PUSH);
		closeButton.setText("Done");
		gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gd.widthHint = 80;
		closeButton.setLayoutData(gd);

		closeButton.addSelectionListener(new CloseSelectionListener(this, shell));

		status = new Label(shell, SWT.NONE);
		status.setText("Preparing...");
		gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gd.horizontalSpan = nCols;
		status.setLayoutData(gd);

		imageLabel = new Label(shell, SWT.BORDER);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gd.horizontalSpan = nCols;
		imageLabel.setLayoutData(gd);
		// This small placeholder makes sure showImage always has a previous image to dispose on
		// the first capture.
		imageLabel.setImage(ImageLoader.createPlaceHolderArt(shellDisplay, 50, 50,
				shellDisplay.getSystemColor(SWT.COLOR_BLUE)));

		shell.pack();
		shell.open();
		// The first capture runs only after the shell is open, so its status text and wait cursor
		// are visible.
		capture(shell);

		// The constructor keeps running here until the window is disposed; the cleanup below runs
		// after that.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

		// quit the license checker
		if (licenseChecker != null) {
			licenseChecker.quit();
		}

		System.out.println("Success.");
		// Stops the adb server that was started through the bundled adb binary.
		killAdbServer();
	}

	/**
	 * Builds the per-device license path: on macOS a fixed support directory (created if missing),
	 * elsewhere the install directory; e.g. serial "ABC123" outside macOS gives installDir +
	 * "ABC123_license.dat".
	 */
	String licenseFile(String serialNumber) {
		String path = new String(installDir);
		if (System.getProperty("os.name").startsWith("Mac OS")) {
			path = "/Library/Application Support/ASnap";
			File bundle = new File(path);
			if (!bundle.exists()) {
				bundle.mkdir();
			}
			path += '/';
		}
		return path + serialNumber + "_license.dat";
	}

	/**
	 * Fetches the signed license for a serial and installs it, returning true only when at least
	 * 10 bytes were received; network or file errors give false.
	 */
	final boolean downloadLicense(String serialNumber) {
		System.out.println("get license "+serialNumber);
		try {
			String urlString = new String("https://store.example/ppcscp/getl.php?id=");
			try {
				urlString += URLEncoder.encode(serialNumber, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			URL url = new URL(urlString);
			System.out.println("URL:"+url.toString());

			URLConnection conn = url.openConnection();
			conn.connect();
			InputStream in = conn.getInputStream();

			// The body is streamed into a ".xfr" side file first, so the license path itself is
			// only touched by the final rename after a complete download.
			String licenseFile = licenseFile(serialNumber);
			String xferFile = licenseFile + ".xfr";
			DataOutputStream out = new DataOutputStream(new FileOutputStream(xferFile));

			byte[] buffer = new byte[1024];
			int numRead;
			int length = 0;
			while ((numRead = in.read(buffer)) >= 0) {
				out.write(buffer, 0, numRead);
				length += numRead;
			}
			in.close();
			out.close();
			System.out.println("read:"+length);

			File xferBundle = new File(xferFile);
			// A response under 10 bytes, e.g. an empty body, counts as no license and the side
			// file is deleted.
			if (length < 10) {
				xferBundle.delete();
				return false;
			}
			else {
				xferBundle.renameTo(new File(licenseFile(serialNumber)));
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * A license is valid when the file's bytes are a SHA1withRSA signature, under the embedded
	 * public key, of the serial's bytes in the platform default charset; a missing file, an
	 * unreadable key or a bad signature all yield false.
	 */
	boolean verifyLicense(String serialNumber)
	{
		try
		{
			String licenseFile = licenseFile(serialNumber);
			FileInputStream fis = new FileInputStream(licenseFile);
			byte[] signData = new byte[fis.available()];
			fis.read(signData);

			String key = "-----BEGIN PUBLIC KEY-----\n" +
					"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAymYbYXY821L+izCMuhat\n" +
					"dcD120mSJ0nAJoHjcYzdhOk9qrgcUjRjSedcUCi4gIIrqF7zuE6vmK4grAm1D42c\n" +
					"A2k45LM+4QvKej4/x0RXjZSVBagNeQCP+e/yGLfmdorIlkoZ6I25Svhe3iRxIAJw\n" +
					"s9tlJJ1e4Zg+BecSI4jmuZasfQX/cyv7ypbHF2cj5yFJ/mzqeEmhV66O65on4D4B\n" +
					"mgS/lB26ul5FY9J5+89wF9CgdolOfeJUpNjYNYZgB5vHSLcjYrchH197TMmo4EGR\n" +
					"3+lF1Ngcbg1pX5WKc3Zc/NbEOKNNyo/yBnIR+AvMxEZ+V9X9WHJu1lcHFLXH9EGk\n" +
					"wQIDAQAB\n" +
					"-----END PUBLIC KEY-----";
			StringReader inkey = new StringReader(key);
			// PEMReader comes from BouncyCastle; main registers that provider before the
			// constructor runs the first check.
			PEMReader in = new PEMReader(inkey);
			RSAPublicKey publicKey = (RSAPublicKey) in.readObject();
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			sig.update(serialNumber.getBytes());
			boolean good = sig.verify(signData);
			if (good)
			{
				System.out.println("good license");
				return true;
			}
			else
			{
				System.out.println("bad license");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * API level that the device with this serial reports, or 0 while it has not reported one.
	 */
	int getApiLevel(String serialNumber) {
		// Only the currently connected device is queried; any other serial, or a device that does
		// not report the property, yields 0.
		String level = serialNumber.equals(device.getSerialNumber())
				? device.getProperty(IDevice.PROP_BUILD_API_LEVEL) : null;
		return level == null ? 0 : Integer.parseInt(level);
	}

	/**
	 * Whether the owner, still a demo, has to be relaunched because this serial's license file now
	 * verifies.
	 */
	static boolean updateDevice(asnap owner, String serialNumber, int apiLevel) {
		// A licensed owner is never relaunched; a demo owner is relaunched as soon as
		// verifyLicense succeeds for the serial, e.g. after downloadLicense installed the file.
		return owner.demo && owner.verifyLicense(serialNumber);
	}

	/**
	 * Runs "adb kill-server" with the path chosen in findDevice and waits for it to exit; failures
	 * are only printed.
	 */
	private void killAdbServer()
	{
		try {
			String [] args = new String[2];
			args[0] = adbPath;
			args[1] = "kill-server";
			Process proc = Runtime.getRuntime().exec(args);
			// Both output streams are drained on their own threads so the child cannot block on a
			// full pipe before waitFor returns.
			drainProcess(proc, new ArrayList(),
					new ArrayList(), true);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		Display.setAppName("ASnap");
		// The provider has to be registered before the constructor, because the constructor reads
		// and verifies the license while building the window.
		Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
		Display display = new Display();
		new asnap(display);
		// The constructor returns only after the window is gone, so disposing the display and
		// exiting here ends the application.
		display.dispose();
		System.exit(0);
	}

	/**
	 * The wait cursor is set before the blocking screenshot call; showImage restores the arrow
	 * cursor.
	 */
	void capture(Shell shell) {
		status.setText("Capturing...");

		shell.setCursor(shell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
		screenshot = captureScreenshot();
		showImage(shell);
	}

	/**
	 * Turns the last raw screenshot into an SWT image, or a 320x240 placeholder with Save disabled
	 * if capture failed, watermarks it in demo mode and swaps it into the label.
	 */
	void showImage(Shell shell) {
		Image image;
		if (screenshot == null) {
			Display shellDisplay = shell.getDisplay();
			image = ImageLoader.createPlaceHolderArt(shellDisplay, 320, 240,
					shellDisplay.getSystemColor(SWT.COLOR_BLUE));
			saveButton.setEnabled(false);
			status.setText("Screen not available");
		}
		else {
			// The raw frame's channel masks become a direct palette, and its bytes are used as
			// pixel data with a scanline pad of 1, so rows are read as tightly packed.
			PaletteData palette = new PaletteData(screenshot.getRedMask(),
					screenshot.getGreenMask(), screenshot.getBlueMask());
			ImageData imageData = new ImageData(screenshot.width, screenshot.height, screenshot.bpp, palette, 1,
					screenshot.data);
			image = new Image(display, imageData);
			saveButton.setEnabled(true);
			status.setText("Captured image:");
		}

		if (demo) {
			final GC gc = new GC(image);
			final Transform transform = new Transform(display);

			final Rectangle bounds = image.getBounds();
			if (bounds.height > bounds.width) {
				// portrait orientation
				transform.scale(2.5F, bounds.height / 200);
				transform.translate(bounds.width * 0.16f, 1);
				transform.rotate(61);
			} else {
				// landscape
				transform.scale(3.8F, bounds.height / 200);
				transform.translate(bounds.width * 0.05f, 1);
				transform.rotate(35);
			}
			gc.setTransform(transform);

			gc.setForeground(overlayColor);
			// An alpha of 125 out of 255 draws the red text about half transparent over the
			// screenshot.
			gc.setAlpha(125);
			gc.fillPath(logoPath);
			gc.drawPath(logoPath);
			gc.dispose();
			transform.dispose();
		}

		// The old image is disposed only after the label holds the new one, which frees its native
		// resources without leaving the label pointing at a disposed image.
		final Image shown = imageLabel.getImage();
		imageLabel.setImage(image);
		shown.dispose();
		imageLabel.pack();
		shell.pack();
		shell.setCursor(shell.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
	}

	/**
	 * Any adb failure is logged and turned into null, which showImage shows as the placeholder.
	 */
	private RawImage captureScreenshot() {
		try {
			return device.getScreenshot();
		} catch (IOException e) {
			Log.w("ddms", "Unable to get frame buffer: "
					+ e.getMessage());
			return null;
		} catch (TimeoutException e) {
			Log.w("ddms",
					"Unable to get frame buffer: timeout ");
			return null;
		} catch (AdbCommandRejectedException e) {
			Log.w("ddms", "Unable to get frame buffer: "
					+ e.getMessage());
			return null;
		}
	}

	/**
	 * Picks the bundled adb (inside the app bundle on macOS, in the install directory elsewhere),
	 * starts a fresh bridge and polls for its device list; every error path goes through
	 * showError, which exits, so a device is returned only when exactly one is attached.
	 */
	IDevice findDevice() {
		IDevice [] devices = null;
		IDevice device = null;

		if (System.getProperty("os.name").startsWith("Mac OS")) {
			adbPath = "./ASnap.app/Contents/MacOS/adb";
		}
		else {
			adbPath = installDir;
			adbPath += "adb";
		}
		AndroidDebugBridge.init(false /* debugger support */);
		try {
			AndroidDebugBridge bridge = AndroidDebugBridge.createBridge(
					adbPath, true /* forceNewBridge */);
			int count = 0;
			// Polls every 100 ms and gives up once the counter passes 100, i.e. after roughly 10
			// seconds without an initial device list.
			while (bridge.hasInitialDeviceList() == false) {
				try {
					Thread.sleep(100);
					count++;
				} catch (InterruptedException e) {
					// pass
				}
				// check for a timeout
				if (count > 100) {
					System.err.println("Timeout getting device list!");
					showError("ASnap is missing components\nPlease reinstall");
					return null;
				}
			}
			// now get the devices
			devices = bridge.getDevices();
			if (devices.length == 0) {
				showError("No Android devices found!\n\n" +
						"  Is your Android plugged in?\n" +
						"  Is USB Debugging set on?");
			}
			if (devices.length > 1) showError("Error: more than one device available!");
			device = devices[0];
			if (device != null) {
				String name = device.getSerialNumber();
				System.out.println("Taking screenshot from: "+name);
			}
			else {
				showError("Could not find matching device/emulator.");
			}
			return device;
		} finally {
			// The bridge is terminated on every exit path, including the normal return of the
			// found device.
			AndroidDebugBridge.terminate();
		}
	}

	/**
	 * Prints the message and shows it in a modal box, then shuts down the bridge and the adb
	 * server and exits with status 1, so no caller continues past it.
	 */
	private void showError(String errorMsg) {
		System.out.println(errorMsg);
		MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.CANCEL);
		box.setMessage(errorMsg);
		box.setText("ASnap - error");
		box.open();
		AndroidDebugBridge.terminate();
		killAdbServer();
		System.exit(1);
	}

	/**
	 * Tries, in order, java.awt.Desktop through reflection, the macOS file manager class, the
	 * Windows URL handler, and finally the first listed Linux browser that "which" can locate; if
	 * all of these fail, an error box is shown.
	 */
	public static void openBrowser(String url, Shell shell) {

		// likely names of desktop 'Web Browser' applications
		final String[] browsers = { "google-chrome", "firefox", "opera",
				"epiphany", "konqueror", "conkeror", "midori", "kazehakase",
				"mozilla" };

		// attempt to use java.awt.Desktop through reflection
		try {
			Class<?> desktopClass = Class.forName("java.awt.Desktop");

			// Desktop.getDesktop()
			final Object desktop = desktopClass.getDeclaredMethod("getDesktop")
					.invoke(null);

			// Desktop.browse()
			desktopClass.getDeclaredMethod("browse", URI.class).invoke(desktop,
					URI.create(url));
			return;

		} catch (final Exception ignore) {
			// before falling back to execing external browser, check if on Mac OS X
			final String osName = System.getProperty("os.name");
			try {
				if (osName.startsWith("Mac OS")) {
					Class.forName("com.apple.eio.FileManager").getDeclaredMethod(
							"openURL", new Class[] { String.class }).invoke(null,
							new Object[] { url });
					return;
				} else if (osName.startsWith("Windows")) {
					Runtime.getRuntime().exec(
							"rundll32 url.dll,FileProtocolHandler " + url);
					return;
				}

				// attempt to find an installed browser
				String browser = null;
				// The assignment inside the exec arguments sets browser, so once one browser has
				// been launched the condition stops probing the rest; any output from "which"
				// counts as found.
				for (final String b : browsers)
					// 'which' gets the executable full-path
					if (browser == null
							&& Runtime.getRuntime()
							.exec(new String[] { "which", b })
							.getInputStream().read() != -1)
						Runtime.getRuntime().exec(new String[] { browser = b, url });
				// When no browser was found, an exception is thrown so the catch below shows the
				// list that was tried.
				if (browser == null)
					throw new Exception(Arrays.toString(browsers));
				return;
			} catch (final Exception ex) {
				// everything failed: display a dialog, telling user to open it manually
				final MessageBox box = new MessageBox(shell, SWT.ICON_ERROR);
				box.setMessage("Error attempting to launch web browser" + "\n"
						+ ex.toString());
				box.open();
			}
		}
	}

	/**
	 * Collects stderr and stdout on separate threads into the given lists, waits for both readers
	 * and returns the exit code; interrupts during the joins are ignored.
	 */
	private int drainProcess(Process proc, ArrayList errResults,
							 ArrayList outResults, boolean clearErr)
			throws InterruptedException {
		assert errResults != null;
		assert outResults != null;
		Thread errThread = new ProcessErrorReader(this, "", proc, errResults);
		Thread outThread = new ProcessOutputReader(this, "", proc, outResults);

		errThread.start();
		outThread.start();
		try {
			errThread.join();
		} catch (InterruptedException e) {
		}
		try {
			outThread.join();
		} catch (InterruptedException e) {
		}
		return proc.waitFor();
	}

	/**
	 * Starts a new copy of the application and exits this JVM; false means the code location could
	 * not be resolved, it is not a jar outside macOS, or the launch threw.
	 */
	public static boolean relaunch(Object instance)
	{
		final String javaBin = System.getProperty("java.home") + "/bin/java";
		final File currentJar;

		System.out.println(System.getProperties().toString());

		try {
			currentJar = new File(instance.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (Exception e) {
			return false;
		}

		try {
			if (System.getProperty("os.name").startsWith("Mac OS")) {
				// The bundle's launcher stub is started from a relative path, so this depends on
				// the working directory.
				Runtime.getRuntime().exec("./asnap.app/Contents/MacOS/javaApplicationStub");
			}
			else {
				if (!currentJar.getName().endsWith(".jar")) {
					return false;
				}
				final String[] cmd = { javaBin, "-jar", currentJar.getPath() };
				Runtime.getRuntime().exec(cmd);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		System.exit(0);
		return true;
	}

	// opens the purchase page for this device and starts the license checker once
	private void buyLicense(Shell parent) {
		// The serial is URL-encoded into the query; UTF-8 is always supported by Java, so this
		// catch is not expected to run.
		String urlString = new String("https://store.example/ppcscp/buyASnap.php?id=");
		try {
			urlString += URLEncoder.encode(device.getSerialNumber(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		openBrowser(urlString, parent);
		// Repeated clicks reopen the page but keep the one checker already started.
		if (licenseChecker == null) {
			licenseChecker = new DeviceMonitorThread(this, device, this, false);
		}
	}

	void save(Shell shell) {
		// In demo mode the Save button leads to the purchase flow instead of a file dialog.
		if (demo) {
			buyLicense(shell);
			return;
		}
		FileDialog dlg = new FileDialog(shell, SWT.SAVE);
		Calendar now = Calendar.getInstance();
		// All four %t conversions read the same Calendar: %tF gives year-month-day and %tH%tM%tS
		// the 24-hour time, giving names like "device-YYYY-MM-DD-HHMMSS.png".
		String fileName = String.format("device-%tF-%tH%tM%tS.png", now, now, now, now);
		dlg.setText("Save image...");
		dlg.setFileName(fileName);
		dlg.setFilterPath("");
		dlg.setFilterNames(new String[] { "PNG Files (*.png)" });
		dlg.setFilterExtensions(new String[] { "*.png" });

		String savePath = dlg.open();
		// A cancelled dialog returns null and nothing is saved.
		if (savePath != null) {
			Log.d("ddms", "Saving image to " + savePath);
			// Saves the image the label currently shows, not one rebuilt from the raw frame.
			ImageData imageData = imageLabel.getImage().getImageData();
			try {
				org.eclipse.swt.graphics.ImageLoader loader = new org.eclipse.swt.graphics.ImageLoader();
				loader.data = new ImageData[] { imageData };
				loader.save(savePath, SWT.IMAGE_PNG);
			} catch (SWTException e) {
				Log.w("ddms", "Unable to save " + savePath + ": " + e.getMessage());
			}
		}
	}

	void copy() {
		if (demo) {
			buyLicense(shell);
			return;
		}
		// Without a captured image there is nothing to copy, so the click does nothing.
		if (screenshot == null) {
			return;
		}
		// Unlike save, the image is rebuilt from the raw screenshot rather than taken from the
		// label.
		PaletteData palette = new PaletteData(screenshot.getRedMask(),
				screenshot.getGreenMask(), screenshot.getBlueMask());
		ImageData imageData = new ImageData(screenshot.width, screenshot.height, screenshot.bpp, palette, 1,
				screenshot.data);
		Image image = new Image(display, imageData);
		clipboard.setContents(new Object[] { image.getImageData() },
				new Transfer[] { ImageTransfer.getInstance() });
		// The clipboard was given a separate ImageData from getImageData, so the native image can
		// be disposed straight away.
		image.dispose();
	}
}
