/*
 * Stand-in for the org.zoolu SIP/SDP library, written for this project from its callers;
 * it hands the SIP work on to JAIN-SIP (javax.sip:jain-sip-ri).
 */
package org.zoolu.sdp;

import java.util.Vector;

public class OfferAnswerModel {
	/**
	 * The first descriptor, each media line keeping only the formats that the second lists too
	 * (with their rtpmap/fmtp and the other attributes); a media line left with none is dropped.
	 */
	public static SessionDescriptor makeSessionDescriptorProduct(SessionDescriptor first,
			SessionDescriptor second) {
		SessionDescriptor sd = new SessionDescriptor(first.getOrigin(), first.getSessionName(),
				first.getConnection(), first.getTime());
		for (MediaDescriptor md : first.getMediaDescriptors()) {
			MediaField mf = md.getMedia();
			MediaDescriptor other = second.getMediaDescriptor(mf.getMedia());
			if (other == null)
				continue;
			Vector<String> formats = mf.getFormats();
			formats.retainAll(other.getMedia().getFormats());
			if (formats.isEmpty())
				continue;
			Vector<AttributeField> attributes = new Vector<>();
			for (AttributeField a : md.getAttributes()) {
				String n = a.getAttributeName(), v = a.getAttributeValue();
				if ((n.equals("rtpmap") || n.equals("fmtp")) && v != null
						&& !formats.contains(v.trim().split("\\s+")[0]))
					continue;
				attributes.add(a);
			}
			sd.addMedia(new MediaField(mf.getMedia(), mf.getPort(), 0, mf.getTransport(), formats), attributes);
		}
		return sd;
	}
}
