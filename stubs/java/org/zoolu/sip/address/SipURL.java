/*
 * Stand-in for the org.zoolu SIP/SDP library, written for this project from its callers;
 * it hands the SIP work on to JAIN-SIP (javax.sip:jain-sip-ri).
 */
package org.zoolu.sip.address;

/** sip:user@host:port; the user may be null, the port is -1 when absent. */
public class SipURL {
	private String user;
	private String host;
	private int port = -1;

	public SipURL(String user, String host, int port) {
		this.user = user;
		this.host = host;
		this.port = port;
	}

	/** host may be "host:port". */
	public SipURL(String user, String host) {
		this.user = user;
		setHostPort(host);
	}

	public SipURL(String host, int port) {
		this(null, host, port);
	}

	/** Parses "sip:user@host:port;params", "user@host:port" or "host". */
	public SipURL(String url) {
		String s = url.trim();
		if (s.startsWith("sip:") || s.startsWith("sips:"))
			s = s.substring(s.indexOf(':') + 1);
		int end = s.indexOf(';');
		if (end < 0)
			end = s.indexOf('?');
		if (end >= 0)
			s = s.substring(0, end);
		int at = s.lastIndexOf('@');
		if (at >= 0) {
			user = s.substring(0, at);
			s = s.substring(at + 1);
		}
		setHostPort(s);
	}

	private void setHostPort(String hostPort) {
		int colon = hostPort.lastIndexOf(':');
		if (colon >= 0 && hostPort.indexOf(']', colon) < 0) {
			host = hostPort.substring(0, colon);
			port = Integer.parseInt(hostPort.substring(colon + 1).trim());
		} else
			host = hostPort;
	}

	public String getUserName() {
		return user;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return "sip:" + (user != null && !user.isEmpty() ? user + "@" : "") + host + (port > 0 ? ":" + port : "");
	}
}
