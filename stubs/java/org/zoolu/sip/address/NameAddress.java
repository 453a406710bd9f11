/*
 * Stand-in for the org.zoolu SIP/SDP library, written for this project from its callers;
 * it hands the SIP work on to JAIN-SIP (javax.sip:jain-sip-ri).
 */
package org.zoolu.sip.address;

/** An optional display name and a SipURL. */
public class NameAddress {
	private String name;
	private final SipURL url;

	/** Takes "user@host[:port]", "sip:user@host" or "\"Name\" <sip:user@host>;params". */
	public NameAddress(String address) {
		String s = address.trim();
		int lt = s.indexOf('<');
		if (lt >= 0) {
			name = s.substring(0, lt).replace("\"", "").trim();
			if (name.isEmpty())
				name = null;
			int gt = s.indexOf('>', lt);
			s = s.substring(lt + 1, gt < 0 ? s.length() : gt);
		}
		url = new SipURL(s);
	}

	public NameAddress(SipURL url) {
		this.url = url;
	}

	public SipURL getAddress() {
		return url;
	}

	@Override
	public String toString() {
		return (name != null ? "\"" + name + "\" " : "") + "<" + url + ">";
	}
}
