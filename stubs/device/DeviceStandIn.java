/*
 * Stand-in for an Android device (a device cannot be had here). adb's server, when it starts, takes
 * whatever speaks adb's device transport protocol on 127.0.0.1:5555 (or 5557, ... 5585) for an
 * emulator; this program is such a device. Its screen is the image file named on the command line,
 * read again for every capture.
 *
 * Run: java stubs/device/DeviceStandIn.java screen.png [port, 5555 unless given]
 */

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class DeviceStandIn {
	static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, WRTE = 0x45545257, CLSE = 0x45534c43;
	static final int MAX_PAYLOAD = 4096;
	static final String BANNER = "device::ro.product.name=standin;ro.product.model=standin;ro.product.device=standin;\0";
	static final String PROPERTIES = "[ro.build.version.sdk]: [10]\n[ro.build.version.release]: [2.3.3]\n"
			+ "[ro.product.manufacturer]: [standin]\n[ro.product.model]: [standin]\n";

	public static void main(String[] args) throws IOException {
		File screen = new File(args[0]);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 5555;
		try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress())) {
			System.out.println("device on 127.0.0.1:" + port + " showing " + screen);
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(socket, screen)).start();
			}
		}
	}

	/** One connection of adb's server: answers its messages until it hangs up. */
	static void serve(Socket socket, File screen) {
		Map<Integer, Deque<byte[]>> streams = new HashMap<>();
		int nextId = 1;
		try (socket) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			while (true) {
				byte[] header = in.readNBytes(24);
				if (header.length < 24) {
					return;
				}
				ByteBuffer message = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
				int command = message.getInt(), arg0 = message.getInt(), arg1 = message.getInt();
				byte[] payload = in.readNBytes(message.getInt());
				// Magic and checksum of incoming messages are never checked here, unlike adbd,
				// which rejects a message whose magic is not the complement of its command.
				if (command == CNXN) {
					send(out, CNXN, 0x01000000, MAX_PAYLOAD, BANNER.getBytes());
				} else if (command == OPEN) {
					byte[] data = service(new String(payload).replace("\0", ""), screen);
					if (data == null) {
						send(out, CLSE, 0, arg0, new byte[0]);
					} else {
						int local = nextId++;
						Deque<byte[]> chunks = new ArrayDeque<>();
						for (int at = 0; at < data.length; at += MAX_PAYLOAD) {
							chunks.add(java.util.Arrays.copyOfRange(data, at, Math.min(data.length, at + MAX_PAYLOAD)));
						}
						streams.put(local, chunks);
						send(out, OKAY, local, arg0, new byte[0]);
						sendNext(out, streams, local, arg0);
					}
				} else if (command == OKAY && streams.containsKey(arg1)) {
					sendNext(out, streams, arg1, arg0);
				} else if (command == WRTE) {
					// The payload of WRTE is acknowledged and dropped, whereas a real device
					// passes it to the service.
					send(out, OKAY, arg1, arg0, new byte[0]);
				} else if (command == CLSE) {
					streams.remove(arg1);
				}
				out.flush();
			}
		} catch (IOException e) {
			System.out.println("connection ended: " + e.getMessage());
		}
	}

	/** The next chunk of a stream's output, or its close once all is written. */
	static void sendNext(OutputStream out, Map<Integer, Deque<byte[]>> streams, int local, int remote) throws IOException {
		byte[] chunk = streams.get(local).poll();
		if (chunk == null) {
			streams.remove(local);
			send(out, CLSE, local, remote, new byte[0]);
		} else {
			send(out, WRTE, local, remote, chunk);
		}
	}

	/** What a service writes, or null for one that this device refuses. */
	static byte[] service(String name, File screen) throws IOException {
		System.out.println("service " + name);
		if (name.equals("framebuffer:")) {
			BufferedImage image = ImageIO.read(screen);
			int width = image.getWidth(), height = image.getHeight();
			ByteBuffer frame = ByteBuffer.allocate(13 * 4 + width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
			// version, bpp, size, width, height, then offset and length of red, blue, green, alpha
			for (int value : new int[] { 1, 32, width * height * 4, width, height, 0, 8, 16, 8, 8, 8, 24, 8 }) {
				frame.putInt(value);
			}
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int argb = image.getRGB(x, y);
					frame.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >> 24));
				}
			}
			return frame.array();
		}
		if (name.equals("shell:getprop")) {
			return PROPERTIES.getBytes();
		}
		// Any other shell command gets empty output instead of being run, and every other service
		// is refused, whereas a real device offers many.
		return name.startsWith("shell:") ? new byte[0] : null;
	}

	static void send(OutputStream out, int command, int arg0, int arg1, byte[] payload) throws IOException {
		int sum = 0;
		for (byte b : payload) {
			sum += b & 0xff;
		}
		ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
		header.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(sum).putInt(~command);
		out.write(header.array());
		out.write(payload);
	}
}
