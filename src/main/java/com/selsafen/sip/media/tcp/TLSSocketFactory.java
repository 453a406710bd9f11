/*
 * Wraps another SSLSocketFactory that does all the connecting. Every createSocket overload
 * forwards its arguments to the delegate unchanged and passes the resulting socket through
 * enableTLS. The cipher-suite queries return the delegate's lists as they are. The delegate is
 * fixed at construction, and only the enabled protocol list of each socket is adjusted.
 */
package com.selsafen.sip.media.tcp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Hands every call to the given factory and enables TLS 1.2 on each socket it makes, which older
 * Android versions support but do not enable by default.
 */
public class TLSSocketFactory extends SSLSocketFactory {

	private final SSLSocketFactory delegate;

	public TLSSocketFactory(SSLSocketFactory delegate) {
		this.delegate = delegate;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		// An unconnected socket gets its protocols before connect is called, so its handshake can
		// offer TLSv1.2.
		return enableTLS(delegate.createSocket());
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return enableTLS(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableTLS(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
			throws IOException {
		return enableTLS(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTLS(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return enableTLS(delegate.createSocket(address, port, localAddress, localPort));
	}

	/** Adds TLSv1.2 to the protocols the socket already has enabled, where it is supported. */
	private Socket enableTLS(Socket socket) {
		// A socket that is not an SSLSocket is returned untouched.
		if (socket instanceof SSLSocket) {
			SSLSocket ssl = (SSLSocket) socket;
			// The support check comes first because setEnabledProtocols throws
			// IllegalArgumentException for a protocol the socket does not support.
			if (Arrays.asList(ssl.getSupportedProtocols()).contains("TLSv1.2")) {
				// LinkedHashSet keeps the already enabled order and drops a duplicate. An enabled
				// list that has TLSv1.2 stays the same; otherwise TLSv1.2 is appended last, so
				// [TLSv1] becomes [TLSv1, TLSv1.2].
				Set<String> protocols = new LinkedHashSet<String>(Arrays.asList(ssl.getEnabledProtocols()));
				protocols.add("TLSv1.2");
				ssl.setEnabledProtocols(protocols.toArray(new String[0]));
			}
		}
		return socket;
	}
}
