package com.selsafen.sip.media.impl;

/**
 * The shared network-system object TCPMediaTransport holds. The media transports use plain
 * java.net sockets, so it carries no state of its own.
 */
public class OSNetworkSystem {

	private static final OSNetworkSystem instance = new OSNetworkSystem();

	private OSNetworkSystem() {
	}

	/** The one shared instance. */
	public static OSNetworkSystem getOSNetworkSystem() {
		return instance;
	}
}
