package com.selsafen;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts the stub servers of stubs/ on 127.0.0.1 for one test, and stops them after it. */
public class Servers implements AutoCloseable {
	public static final String STUBS = System.getProperty("stubs.dir", "stubs");
	public static final String PASSWORD = "secret";
	public static final File LOGS = new File(STUBS, "../target/stub-logs");
	final List<Process> processes = new ArrayList<>();

	static String ptime(String mparam) {
		return "{\"type\":\"F\",\"mode\":\"1\",\"values\":\"2\",\"isstun\":\"false\",\"TSInc\":\"1\",\"TPCount\":\"5\","
				+ "\"TPtime\":\"2\",\"wifi\":\"" + mparam + "\",\"data\":\"" + mparam + "\",\"udpPortCount\":\"50\"}";
	}

	Process start(String name, String... command) throws IOException {
		LOGS.mkdirs();
		Process p = new ProcessBuilder(command).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
				.redirectErrorStream(true).redirectOutput(new File(LOGS, name + ".out")).start();
		processes.add(p);
		return p;
	}

	static List<String> sipp(String scenario, int port, int mediaPort, String... extra) {
		List<String> cmd = new ArrayList<>(Arrays.asList("sipp", "-sf", STUBS + "/sipp/" + scenario, "-i", "127.0.0.1",
				"-bind_local", "-ci", "127.0.0.1", "-p", "" + port, "-mp", "" + mediaPort, "-deadcall_wait", "0"));
		cmd.addAll(Arrays.asList(extra));
		return cmd;
	}

	/** The opcode server on 5002 (opcode 3101234) naming the switch on 5070 and this media mode. */
	public Servers opcode(String mparam) throws IOException {
		start("opcode", sipp("opcode.xml", 5002, 16010, "-key", "opcode", "3101234", "-key", "out", "127.0.0.1:5070",
				"-key", "si", "127.0.0.1:5070", "-key", "bal", "http://127.0.0.1/balance", "-key", "hd", "Header text",
				"-key", "ft", "Footer text", "-key", "ptime", ptime(mparam)).toArray(new String[0]));
		return this;
	}

	/** The SIP switch on 5070 whose answers name this media port; it logs every message. */
	public Servers sipSwitch(int mediaPort) throws IOException {
		start("switch", sipp("switch.xml", 5070, 16000, "-key", "password", PASSWORD, "-key", "mediaport",
				"" + mediaPort, "-trace_msg", "-message_file", switchLog().getPath()).toArray(new String[0]));
		return this;
	}

	public static File switchLog() {
		return new File(LOGS, "switch.log");
	}

	/** The media relay: TLS 7001, TCP 7002, UDP echo 7003, UDP with port switching 7004 and 7005. */
	public Servers relay() throws Exception {
		String keystore = new File(LOGS, "relay.jks").getPath();
		Process p = start("relay", "java", STUBS + "/relay/MediaRelay.java", keystore, "7001", "7002", "7003", "7004",
				"7005");
		File out = new File(LOGS, "relay.out");
		for (int i = 0; i < 300 && !new String(Files.readAllBytes(out.toPath())).contains("relay ready"); i++) {
			if (!p.isAlive())
				throw new IllegalStateException("relay ended");
			Thread.sleep(100);
		}
		// the app trusts the relay's certificate, made at its start
		System.setProperty("javax.net.ssl.trustStore", keystore);
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		return this;
	}

	/** A caller scenario run once against the app at 127.0.0.1:port; returns sipp's exit code. */
	public Process caller(String scenario, int appPort, String user, String... extra) throws IOException {
		List<String> cmd = sipp(scenario, 5090, 16020, "-m", "1", "-s", user, "-key", "mediaport", "7003",
				"-default_behaviors", "all,-bye", "-recv_timeout", "30000");
		cmd.addAll(Arrays.asList(extra));
		cmd.add("127.0.0.1:" + appPort);
		return start("caller", cmd.toArray(new String[0]));
	}

	@Override
	public void close() throws Exception {
		for (Process p : processes)
			p.destroy();
		for (Process p : processes)
			p.waitFor();
	}
}
