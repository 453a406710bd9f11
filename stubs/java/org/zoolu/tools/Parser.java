/*
 * Stand-in for the org.zoolu SIP/SDP library, written for this project from its callers;
 * it hands the SIP work on to JAIN-SIP (javax.sip:jain-sip-ri).
 */
package org.zoolu.tools;

/** Reads whitespace-separated tokens from a string. */
public class Parser {
	private final String str;
	private int index;

	public Parser(String str) {
		this.str = str == null ? "" : str;
	}

	private void skipWSP() {
		while (index < str.length() && Character.isWhitespace(str.charAt(index)))
			index++;
	}

	/** Skips the next token and returns this parser. */
	public Parser skipString() {
		getString();
		return this;
	}

	/** Returns the next token, or "" at the end. */
	public String getString() {
		skipWSP();
		int begin = index;
		while (index < str.length() && !Character.isWhitespace(str.charAt(index)))
			index++;
		return str.substring(begin, index);
	}
}
