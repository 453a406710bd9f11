package com.selsafen.sip.net;

/**
 * Subscription agent; SipEngine only holds a field of this type.
 */
public class SubescribeAgent {
}
