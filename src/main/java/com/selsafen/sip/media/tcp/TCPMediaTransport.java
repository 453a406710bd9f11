/*
 * Carries one call's encoded audio over a plain TCP connection to a media server. The constructor
 * connects. A 64-byte send writes the call id and starts this reader thread only if the server
 * answers with success. run then decodes each frame it reads until end of stream or an error, and
 * closes the socket.
 */
package com.selsafen.sip.media.tcp;

import com.selsafen.sip.media.GenericAudio;
import com.selsafen.sip.media.impl.OSNetworkSystem;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TCPMediaTransport extends Thread {

	volatile boolean running;
	Socket socket = null;
	String host;
	GenericAudio audio;

	int port, ptime;
	String callId;
	int tid = 0;

	boolean started = false;
	final int packetSize = 184;

	boolean ready = false, closed = false;
	FileDescriptor descriptor = new FileDescriptor();
	InputStream input = null;
	OutputStream output = null;
	private OSNetworkSystem netImpl = null;

	final int retryCount = 3;

	public TCPMediaTransport(String host, int port, GenericAudio lyncAudioStream, int tid, int ptime, String callId) {
		super();
		this.running = true;
		this.closed = false;
		this.netImpl = OSNetworkSystem.getOSNetworkSystem();
		this.host = host;
		this.port = port;
		this.audio = lyncAudioStream;
		this.ptime = ptime;
		this.tid = tid;
		this.callId = callId;
		try {
			 socket = new Socket(host, port);
			 input = socket.getInputStream();
			 output = socket.getOutputStream();
		    // Weights connection time, latency and bandwidth as 1000, 1000 and 10000, so bandwidth
		    // counts most. These are only hints to the socket implementation.
		    socket.setPerformancePreferences(1000,1000,10000);
           // Nagle's algorithm is off, so each small frame goes out at once instead of waiting to
           // be merged.
           socket.setTcpNoDelay(true);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private int isSessionSuccess() throws IOException {
		int rv = 0;
		byte[] buf = new byte[64];
		int buflen = input.read(buf);
		// At end of stream buflen is -1, this constructor throws, and send turns that into 0.
		String ackStr = new String(buf, 0, buflen);
		if (ackStr.contains("success")) {
			rv = 1;
		} else if (ackStr.contains("callnotfound") || ackStr.contains("404- Not found")
				|| ackStr.contains("callunderclose")) {
			rv = -1;
		}
		return rv;
	}

	public void close() {
		if (!closed) {
			try {

				socket.close();
				running = false;
				closed = true;

			} catch (Exception exe) {
				exe.printStackTrace();
			}
		}

	}

	@Override
	public void run() {
		running = true;
		while (running) {
			try {
				byte[] encData = new byte[ptime * 20];
				int rllen = 0;
				// No read timeout is set, so this read blocks until data, end of stream or an
				// error arrives.
				rllen = input.read(encData, 0, ptime*20);

				if (rllen > 0) {
					audio.decodeMedia(encData, rllen);
				} else {
					running = false;
					break;
				}
			} catch (Exception e) {
				// a reset or broken connection fails every later read too
				e.printStackTrace();
				break;
			}
		}
		try {
			close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns 1 for an accepted handshake or any data write, -1 when the server reports the call
	 * missing or closing, and 0 for an unrecognised reply or a failed handshake.
	 */
	public int send(byte[] data, int len) {
		try {
			if (len == 64) {
				// session handshake carrying the call id
				output.write(data, 0, len);
				output.flush();
				 // The reply is read before start, so the reader thread cannot take it.
				 int rv = isSessionSuccess();
				if( rv == 1)
					start();
				return rv;

			} else {

				output.write(data, 0, len);
				output.flush();

			}
		} catch (Exception e) {
			e.printStackTrace();
			// a handshake that failed opened no session: 0, so the caller tries again
			if (len == 64)
				return 0;
		}

		// Data writes and failed data writes both return 1.
		return 1;
	}
}
