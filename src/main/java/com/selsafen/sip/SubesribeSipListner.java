package com.selsafen.sip;

/**
 * Listener for SUBSCRIBE requests; SipEngine only holds a field of this type.
 */
public class SubesribeSipListner {
}
