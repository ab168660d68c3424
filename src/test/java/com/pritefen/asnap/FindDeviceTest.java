package com.pritefen.asnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The program in a process of its own, as these errors end it. */
public class FindDeviceTest {

	@Test
	public void noDeviceOrTwoDevicesEndTheProgramWithAnErrorBox() throws Exception {
		new ProcessBuilder("adb", "kill-server").start().waitFor();
		RunningProgram.writeScreen(120, 200);
		assertErrorBox("No Android devices found!");
		Process first = RunningProgram.startStandIn(5555), second = RunningProgram.startStandIn(5557);
		try {
			assertErrorBox("Error: more than one device available!");
		} finally {
			first.destroy();
			second.destroy();
			first.waitFor();
			second.waitFor();
		}
	}

	static void assertErrorBox(String message) throws Exception {
		Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "com.pritefen.asnap.asnap").redirectErrorStream(true).start();
		RunningProgram.xdotool("search", "--sync", "--onlyvisible", "--class", "ASnap", "windowfocus", "--sync", "%1", "key", "Return");
		assertTrue(program.waitFor(30, TimeUnit.SECONDS));
		assertEquals(1, program.exitValue());
		// Output is read only after the process has ended, so all of it is there.
		assertTrue(new String(program.getInputStream().readAllBytes()).contains(message));
	}
}
