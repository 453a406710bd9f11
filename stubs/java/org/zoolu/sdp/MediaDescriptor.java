/*
 * Stand-in for the org.zoolu SIP/SDP library, written for this project from its callers;
 * it hands the SIP work on to JAIN-SIP (javax.sip:jain-sip-ri).
 */
package org.zoolu.sdp;

import java.util.Vector;

/** An m= line and the lines under it (c=, b=, a=...). */
public class MediaDescriptor {
	private final MediaField media;
	private final Vector<SdpField> fields = new Vector<>();

	public MediaDescriptor(MediaField media, Vector<? extends SdpField> fields) {
		this.media = media;
		if (fields != null)
			this.fields.addAll(fields);
	}

	public MediaField getMedia() {
		return media;
	}

	void addField(SdpField field) {
		fields.add(field);
	}

	/** The media-level c= line, or null. */
	public SdpField getConnection() {
		for (SdpField f : fields)
			if (f.getType() == 'c')
				return f;
		return null;
	}

	public Vector<AttributeField> getAttributes() {
		Vector<AttributeField> v = new Vector<>();
		for (SdpField f : fields)
			if (f instanceof AttributeField)
				v.add((AttributeField) f);
		return v;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(media.toLine());
		for (SdpField f : fields)
			sb.append(f.toLine());
		return sb.toString();
	}
}
