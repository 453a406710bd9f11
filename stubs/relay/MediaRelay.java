/*
 * Stands in for the operator's media relay, the server the SDP's c= and m= lines name, on
 * 127.0.0.1 only. JDK only, one file:
 *
 *   java stubs/relay/MediaRelay.java <keystore> <tlsPort> <tcpPort> <udpEchoPort> <udpSpPort> <udpSpPort2>
 *
 * - tlsPort (SSLAudio, mode "nnarsg") and tcpPort (TCPMediaTransport): reads the 64-byte
 *   handshake holding "call_id: <id>" zero-padded, answers "success" (or "callnotfound" when it
 *   holds no call id and closes), then echoes every byte it reads back on that connection.
 * - udpSpPort and udpSpPort2 (UdpSpAudio, mode "ccxxsp"): echo each datagram to its sender with
 *   udpSpPort2 appended as 2 bytes big-endian, so the app moves to udpSpPort2.
 * - udpEchoPort (UdpAudio's RTP and STUN modes): echoes each datagram unchanged.
 *
 * The TLS certificate (RSA 2048, CN=127.0.0.1, SAN ip:127.0.0.1) is made at start with the JDK's
 * keytool into <keystore> (PKCS12, password changeit, replaced each start); a client trusts it
 * with -Djavax.net.ssl.trustStore=<keystore> -Djavax.net.ssl.trustStorePassword=changeit.
 * Prints "relay ready" on stdout once every listener is up; runs until killed.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import javax.net.ssl.*;

public class MediaRelay {
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	static final char[] PASSWORD = "changeit".toCharArray();

	public static void main(String[] args) throws Exception {
		if (args.length != 6) {
			System.err.println("usage: java MediaRelay.java <keystore> <tlsPort> <tcpPort> <udpEchoPort> <udpSpPort> <udpSpPort2>");
			System.exit(2);
		}
		Path keystore = Paths.get(args[0]);
		int tlsPort = Integer.parseInt(args[1]), tcpPort = Integer.parseInt(args[2]);
		int udpEchoPort = Integer.parseInt(args[3]);
		int spPort = Integer.parseInt(args[4]), spPort2 = Integer.parseInt(args[5]);

		makeKeystore(keystore);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keystore)) {
			ks.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);

		ServerSocket tls = ctx.getServerSocketFactory().createServerSocket(tlsPort, 50, LOOPBACK);
		ServerSocket tcp = new ServerSocket(tcpPort, 50, LOOPBACK);
		DatagramSocket echo = new DatagramSocket(new InetSocketAddress(LOOPBACK, udpEchoPort));
		DatagramSocket sp = new DatagramSocket(new InetSocketAddress(LOOPBACK, spPort));
		DatagramSocket sp2 = new DatagramSocket(new InetSocketAddress(LOOPBACK, spPort2));

		thread(() -> accept(tls, "tls"));
		thread(() -> accept(tcp, "tcp"));
		thread(() -> udpEcho(echo, -1));
		thread(() -> udpEcho(sp, spPort2));
		thread(() -> udpEcho(sp2, spPort2));
		System.out.println("relay ready");
		System.out.flush();
	}

	/** Makes a fresh self-signed key pair for 127.0.0.1 with the JDK's keytool. */
	static void makeKeystore(Path keystore) throws Exception {
		Files.deleteIfExists(keystore);
		String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-noprompt", "-alias", "relay",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
				"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", keystore.toString(),
				"-storepass", "changeit", "-keypass", "changeit")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (p.waitFor() != 0 || !Files.exists(keystore))
			throw new IOException("keytool failed with exit code " + p.exitValue());
	}

	static void thread(Runnable r) {
		new Thread(r).start();
	}

	static void accept(ServerSocket server, String kind) {
		while (true) {
			try {
				Socket s = server.accept();
				thread(() -> serve(s, kind));
			} catch (IOException e) {
				System.err.println(kind + " accept: " + e);
				return;
			}
		}
	}

	/** One media connection: the call-id handshake, then an echo of everything it receives. */
	static void serve(Socket s, String kind) {
		try (Socket socket = s) {
			socket.setTcpNoDelay(true);
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			byte[] hello = in.readNBytes(64);
			int end = 0;
			while (end < hello.length && hello[end] != 0)
				end++;
			String handshake = new String(hello, 0, end, StandardCharsets.US_ASCII);
			if (hello.length < 64 || !handshake.startsWith("call_id: ")) {
				System.err.println(kind + " refused handshake \"" + handshake + "\"");
				out.write("callnotfound".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				return;
			}
			System.err.println(kind + " connection " + handshake);
			out.write("success".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// the app closed or rotated the connection
		}
	}

	/** Echoes datagrams to their sender, with appendPort as 2 bytes big-endian when it is >= 0. */
	static void udpEcho(DatagramSocket socket, int appendPort) {
		byte[] buf = new byte[65536];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		java.util.Set<Object> senders = new java.util.HashSet<>();
		while (true) {
			try {
				packet.setLength(buf.length - 2);
				socket.receive(packet);
				int len = packet.getLength();
				if (senders.add(packet.getSocketAddress()))
					System.err.println("udp " + socket.getLocalPort() + " from " + packet.getSocketAddress());
				if (appendPort >= 0) {
					buf[len++] = (byte) (appendPort >> 8);
					buf[len++] = (byte) appendPort;
				}
				socket.send(new DatagramPacket(buf, len, packet.getSocketAddress()));
			} catch (IOException e) {
				System.err.println("udp " + socket.getLocalPort() + ": " + e);
				return;
			}
		}
	}
}
