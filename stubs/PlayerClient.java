// Stand-in for a Minecraft 1.8 client: joins an offline-mode server as NAME over protocol 47, so that the
// plugin can be used by hand without the game. It prints what the server tells the player and sends what
// is typed: move, click, attack, quit, or any other line as a chat message (a command when it starts with /).
// Run: java stubs/PlayerClient.java NAME [host] [port]
import java.io.*;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Reads every server packet on the main thread, while a scheduler thread and the typing thread
 * both write through the synchronized send. Both directions switch to the compressed frame layout
 * once the server sets a threshold, either during login or during play.
 */
public class PlayerClient {
	interface Body {
		void write(DataOutputStream w) throws IOException;
	}

	// A "text" value, or a plain string in an array ("extra": ["<bob> hi"])
	static final Pattern TEXT = Pattern.compile("(?:\"text\":|[\\[,])\"((?:[^\"\\\\]|\\\\.)*)\"(?!:)");
	static final Pattern ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");
	static DataInputStream in;
	static OutputStream out;
	static volatile int threshold = -1;
	// x, y, z, yaw, pitch as the server last put the player
	static final double[] pos = new double[5];
	static volatile int lastPlayer = -1;
	static float health = -1;

	public static void main(String[] args) throws Exception {
		String host = args.length > 1 ? args[1] : "localhost";
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 25565;
		Socket socket = new Socket(host, port);
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = socket.getOutputStream();
		send(0x00, w -> { varInt(w, 47); string(w, host); w.writeShort(port); varInt(w, 2); });
		send(0x00, w -> string(w, args[0]));
		try {
			login();
			play();
		} finally {
			System.exit(0);
		}
	}

	static void login() throws IOException {
		while (true) {
			DataInputStream p = read();
			int id = varInt(p);
			if (id == 0x00) kicked(p);
			if (id == 0x03) threshold = varInt(p);
			if (id == 0x02) return;
		}
	}

	static void play() throws IOException {
		Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> {
			try {
				send(0x03, w -> w.writeBoolean(true));
			} catch (IOException e) {
				System.exit(0);
			}
		}, 50, 50, TimeUnit.MILLISECONDS);
		Thread typing = new Thread(PlayerClient::type);
		typing.setDaemon(true);
		typing.start();
		while (true) {
			DataInputStream p = read();
			switch (varInt(p)) {
			case 0x00:
				int id = varInt(p);
				send(0x00, w -> varInt(w, id));
				break;
			case 0x02:
				System.out.println(text(string(p)));
				break;
			case 0x06:
				float h = p.readFloat();
				if (h != health) System.out.println("health " + (health = h));
				break;
			case 0x08:
				double[] got = { p.readDouble(), p.readDouble(), p.readDouble(), p.readFloat(), p.readFloat() };
				int relative = p.readByte();
				for (int i = 0; i < 5; i++) pos[i] = ((relative >> i) & 1) != 0 ? pos[i] + got[i] : got[i];
				System.out.printf("at %.2f %.2f %.2f%n", pos[0], pos[1], pos[2]);
				send(0x06, w -> { position(w); w.writeFloat((float) pos[3]); w.writeFloat((float) pos[4]); w.writeBoolean(true); });
				break;
			case 0x0C:
				lastPlayer = varInt(p);
				System.out.println("player " + lastPlayer);
				break;
			case 0x40:
				kicked(p);
			case 0x46:
				threshold = varInt(p);
				break;
			}
		}
	}

	static void type() {
		try {
			BufferedReader console = new BufferedReader(new InputStreamReader(System.in, UTF_8));
			for (String line; (line = console.readLine()) != null && !line.equals("quit");) {
				String message = line;
				switch (line) {
				case "move":
					pos[0] += 0.6;
					send(0x04, w -> { position(w); w.writeBoolean(true); });
					break;
				case "click":
					long x = (long) Math.floor(pos[0]), y = (long) Math.floor(pos[1]) - 1, z = (long) Math.floor(pos[2]);
					send(0x07, w -> { w.writeByte(0); w.writeLong((x & 0x3FFFFFF) << 38 | (y & 0xFFF) << 26 | z & 0x3FFFFFF); w.writeByte(1); });
					break;
				case "attack":
					send(0x02, w -> { varInt(w, lastPlayer); varInt(w, 1); });
					break;
				default:
					send(0x01, w -> string(w, message));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.exit(0);
	}

	static void kicked(DataInputStream p) throws IOException {
		System.out.println("kicked: " + text(string(p)));
		System.exit(0);
	}

	// The text parts of a chat component's JSON, joined
	static String text(String json) {
		StringBuilder b = new StringBuilder();
		for (Matcher m = TEXT.matcher(json); m.find();) b.append(m.group(1));
		return ESCAPE.matcher(b).replaceAll(e -> {
			String c = e.group(1);
			String plain = c.length() == 5 ? String.valueOf((char) Integer.parseInt(c.substring(1), 16))
					: c.equals("n") ? "\n" : c.equals("t") ? "\t" : c;
			return Matcher.quoteReplacement(plain);
		});
	}

	static void position(DataOutputStream w) throws IOException {
		w.writeDouble(pos[0]);
		w.writeDouble(pos[1]);
		w.writeDouble(pos[2]);
	}

	static synchronized void send(int id, Body body) throws IOException {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		DataOutputStream w = new DataOutputStream(packet);
		varInt(w, id);
		body.write(w);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		DataOutputStream f = new DataOutputStream(frame);
		boolean compressed = threshold >= 0;
		varInt(f, packet.size() + (compressed ? 1 : 0));
		// Sent uncompressed: a data length of 0
		if (compressed) varInt(f, 0);
		packet.writeTo(f);
		frame.writeTo(out);
		out.flush();
	}

	static DataInputStream read() throws IOException {
		byte[] frame = new byte[varInt(in)];
		in.readFully(frame);
		DataInputStream p = new DataInputStream(new ByteArrayInputStream(frame));
		if (threshold >= 0 && varInt(p) != 0) p = new DataInputStream(new InflaterInputStream(p));
		return p;
	}

	static int varInt(DataInput r) throws IOException {
		int value = 0, shift = 0, b;
		do {
			b = r.readByte();
			value |= (b & 0x7F) << shift;
			shift += 7;
		} while ((b & 0x80) != 0);
		return value;
	}

	static void varInt(DataOutput w, int value) throws IOException {
		while ((value & ~0x7F) != 0) {
			w.writeByte(value & 0x7F | 0x80);
			value >>>= 7;
		}
		w.writeByte(value);
	}

	static String string(DataInput r) throws IOException {
		byte[] b = new byte[varInt(r)];
		r.readFully(b);
		return new String(b, UTF_8);
	}

	static void string(DataOutput w, String s) throws IOException {
		byte[] b = s.getBytes(UTF_8);
		varInt(w, b.length);
		w.write(b);
	}
}
