/*
 * Stand-in for the org.zoolu SIP/SDP library, written for this project from its callers;
 * it hands the SIP work on to JAIN-SIP (javax.sip:jain-sip-ri).
 */
package org.zoolu.sdp;

import java.util.Vector;

/** An SDP: v=, o=, s=, c=, t=, other session lines, then the media descriptors. */
public class SessionDescriptor {
	private SdpField origin;
	private SdpField sessionName;
	private SdpField connection;
	private SdpField time;
	private final Vector<SdpField> others = new Vector<>();
	private final Vector<MediaDescriptor> media = new Vector<>();

	/** Parses SDP text (null gives an empty descriptor). */
	public SessionDescriptor(String sdp) {
		if (sdp == null)
			return;
		MediaDescriptor md = null;
		for (String line : sdp.split("\\r?\\n")) {
			line = line.trim();
			if (line.length() < 2 || line.charAt(1) != '=')
				continue;
			char type = line.charAt(0);
			String value = line.substring(2).trim();
			SdpField f = type == 'a' ? new AttributeField(value) : new SdpField(type, value);
			if (type == 'm')
				media.add(md = new MediaDescriptor(new MediaField(value), null));
			else if (md != null)
				md.addField(f);
			else if (type == 'o')
				origin = f;
			else if (type == 's')
				sessionName = f;
			else if (type == 'c')
				connection = f;
			else if (type == 't')
				time = f;
			else if (type != 'v')
				others.add(f);
		}
	}

	/** v=0, o=<owner> 0 0 IN IP4 <address>, s=-, c=IN IP4 <address>, t=0 0, no media. */
	public SessionDescriptor(String owner, String address) {
		this(new SdpField('o', owner + " 0 0 IN IP4 " + address), new SdpField('s', "-"),
				new SdpField('c', "IN IP4 " + address), new SdpField('t', "0 0"));
	}

	public SessionDescriptor(SdpField origin, SdpField sessionName, SdpField connection, SdpField time) {
		this.origin = origin;
		this.sessionName = sessionName;
		this.connection = connection;
		this.time = time;
	}

	public SdpField getOrigin() {
		return origin;
	}

	public SdpField getSessionName() {
		return sessionName;
	}

	/** The session c= line ("IN IP4 <address>"), else the first media-level one. */
	public SdpField getConnection() {
		if (connection != null)
			return connection;
		for (MediaDescriptor md : media)
			if (md.getConnection() != null)
				return md.getConnection();
		return null;
	}

	public SdpField getTime() {
		return time;
	}

	public SessionDescriptor addMedia(MediaField mf, Vector<AttributeField> attributes) {
		media.add(new MediaDescriptor(mf, attributes));
		return this;
	}

	public SessionDescriptor addMediaDescriptor(MediaDescriptor md) {
		media.add(md);
		return this;
	}

	public SessionDescriptor addMediaDescriptors(Vector<MediaDescriptor> mds) {
		media.addAll(mds);
		return this;
	}

	public Vector<MediaDescriptor> getMediaDescriptors() {
		return media;
	}

	/** The first descriptor of that media ("audio"), or null. */
	public MediaDescriptor getMediaDescriptor(String type) {
		for (MediaDescriptor md : media)
			if (md.getMedia().getMedia().equals(type))
				return md;
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("v=0\r\n");
		for (SdpField f : new SdpField[] { origin, sessionName, connection, time })
			if (f != null)
				sb.append(f.toLine());
		for (SdpField f : others)
			sb.append(f.toLine());
		for (MediaDescriptor md : media)
			sb.append(md);
		return sb.toString();
	}
}
