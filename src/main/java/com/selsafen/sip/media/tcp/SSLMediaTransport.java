/*
 * Carries one call's encoded audio over a TLS connection to a media server. The constructor
 * connects and completes the TLS handshake. A 64-byte send then acts as the session handshake: it
 * writes the call id, reads the server's reply and, only on success, starts this thread. The
 * thread's run loop reads frames and passes them to the audio object for decoding. Any other send
 * writes a frame and reports 1.
 */
package com.selsafen.sip.media.tcp;

import com.selsafen.sip.media.GenericAudio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLMediaTransport extends Thread {

		GenericAudio audio;
		int tid = 0;
		InputStream input = null;
		OutputStream output = null;
		SSLSocket socket = null;
		volatile boolean running = true, closed = false;
		String host;
		int port, ptime;
		String callId;

		public SSLMediaTransport(String host, int port,
				GenericAudio lyncAudioStream, int tid, int ptime,
				String callId) {
			super();

			this.host = host;
			this.port = port;
			this.audio = lyncAudioStream;

			this.ptime = ptime;
			this.tid = tid;
			this.callId = callId;
			try {
				SSLContext ctx = SSLContext.getInstance( "TLS" );

				ctx.init( null, getTrustManager() , new SecureRandom());
				TLSSocketFactory factory = new TLSSocketFactory( ctx.getSocketFactory() );

				socket = (SSLSocket) factory.createSocket( host, port );

				socket.setUseClientMode(true);
				socket.startHandshake();

				input = socket.getInputStream();
				output = socket.getOutputStream();
				socket.setTcpNoDelay(true);
				// Reads block for at most 60 seconds, and run logs a timeout and keeps reading
				// rather than stopping.
				socket.setSoTimeout(60000);

			} catch (Exception e) {
				// If this fails before the streams are set, they stay null, so a later handshake
				// send throws and returns 0.
				e.printStackTrace();
			}
		}

		/**
		 * A null keystore makes the factory fall back to the platform's default trusted
		 * certificates.
		 */
		private TrustManager[] getTrustManager() throws GeneralSecurityException {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			return factory.getTrustManagers();
		}

		private int isSessionSuccess() throws IOException {
			int rv = 0;
			byte[] buf = new byte[64];
			// One read of up to 64 bytes must hold the whole reply. At end of stream buflen is -1
			// and the String constructor throws, which send turns into 0.
			int buflen = input.read(buf);
			String ackStr = new String(buf,0, buflen);
			if ( ackStr.contains("success") ) {
				rv = 1;
			}
			else if( ackStr.contains( "callnotfound" ) || ackStr.contains( "404- Not found" ) ||
					ackStr.contains("callunderclose" )) {
				rv = -1;
			}
			return rv;
		}

		public void close(){
			if(!closed){
				try{

					socket.close();
					running = false;
					closed = true;

				}catch(Exception exe){
                 exe.printStackTrace();
				}
			}

		}

		@Override
		public void run() {
			running = true;
			while (running) {
				try {
					// Each read asks for one frame of ptime*20 bytes (40 when ptime is 2) but may
					// return fewer, and only the bytes actually read are decoded.
					byte[] encData = new byte[ptime*20];
					int rllen = 0;
					rllen = input.read(encData, 0,	ptime*20);

					if (rllen > 0) {
						audio.decodeMedia( encData, rllen);
					} else {
						running = false;
						break;
					}
				} catch (SocketTimeoutException e) {
					e.printStackTrace() ;
				} catch (Exception e) {
					// a reset or broken connection fails every later read too
					e.printStackTrace() ;
					break;
				}
			}
			try {
				close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		public int send(byte[] data, int len) {
			try {
				if( len == 64){
					// session handshake carrying the call id
					output.write(data, 0, len);
					output.flush();

					int rv = isSessionSuccess();
					// The reply is consumed before the reader thread starts, so run never takes
					// it.
					if( rv == 1)
						start();
					return rv;

				}else{

					// Send data to remote
					output.write(data, 0, len);
					output.flush();

					return 1;
				}

			} catch (Exception e) {
					e.printStackTrace();
					// a handshake that failed opened no session: 0, so the caller tries again
					if (len == 64)
						return 0;
			}

			// Reached only after a failed data write, which also yields 1.
			return 1;
		}
	}
