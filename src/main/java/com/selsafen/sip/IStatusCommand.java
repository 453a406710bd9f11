/*
 * Shared int constants that SipEngine.statusChange sends in its "status" extra, chosen mostly by
 * CallAgent from call events. The 1000s cover registration, the 2000s the call life cycle, 402-404
 * mirror SIP response codes, 5001 messages and the 6000s transaction results.
 */
package com.selsafen.sip;

public interface IStatusCommand {
	public static final String title = "Airtel Dialer";
	public static final String msgTitle = "New Message Received";
	public static final String msgTitles = "New Messages Received";
	
	public static final int REGISTER_SUCCESS = 1000;
	public static final int REGISTER_FAIL = 1001;
	public static final int callStarted = 2001;
	public static final int callEnd = 2002;
	public static final int CallClosed = 2003;
	public static final int CallBye = 2004;
	public static final int Cancel = 2005;
	public static final int Timeout = 2006;
	public static final int CallRefused = 2007;
	public static final int CallAccepted = 2008;
	public static final int CallRinging = 2009;
	public static final int Invite = 2010;
	public static final int CallIncoming = 2011;
	public static final int CallProgress = 2012;
	public static final int TimerReInitilize = 2013;
	public static final int NotifyMsg = 2014;
	public static final int MsgBody = 2015;
	public static final int Expired = 2016;
	public static final int LimitExceed = 2017;
	public static final int ServerReset = 2018;
	/**
	 * Timeout (2006) and timeout (2019) differ only in case but are separate values.
	 */
	public static final int timeout = 2019;
	public static final int updateDialer = 2020;
	
	/**
	 * Equals the SIP 402 code that onCallRefused checks for.
	 */
	public static final int lowbalance = 402;
	public static final int FORBIDDEN = 403;
	public static final int NotFound = 404;

	public static final int ReceivedMessage = 5001;

	public static final int TransProvisionalResponse = 6001;
	public static final int TransSuccessResponse = 6002;
	public static final int TransFailureResponse = 6003;
	public static final int TransTimeout = 6004;

}
