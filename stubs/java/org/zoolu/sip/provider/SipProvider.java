/*
 * Stand-in for the org.zoolu SIP/SDP library, written for this project from its callers;
 * it hands the SIP work on to JAIN-SIP (javax.sip:jain-sip-ri).
 */
package org.zoolu.sip.provider;

import java.text.ParseException;
import java.util.EventObject;
import java.util.Map;
import java.util.Properties;
import java.util.TooManyListenersException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import gov.nist.javax.sip.EventScanner;
import gov.nist.javax.sip.EventWrapper;
import gov.nist.javax.sip.SipStackImpl;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipListener;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CallIdHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;

import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;

/**
 * A UDP SIP endpoint on ip:port: one JAIN-SIP stack of its own. Out-of-dialog requests go to the
 * selective listener of their method; requests of a known Call-ID go to its call; responses and
 * timeouts go to the Handler that sent the request. Listeners run on JAIN-SIP's event thread.
 */
public class SipProvider implements SipListener {
	public static final javax.sip.message.MessageFactory MF;
	public static final HeaderFactory HF;
	public static final AddressFactory AF;
	private static final AtomicInteger count = new AtomicInteger();

	static {
		try {
			// made directly, not through SipFactory, so that they come from this class's loader
			// (under Robolectric, javax.sip's loader is not the app's)
			MF = new gov.nist.javax.sip.message.MessageFactoryImpl();
			HF = new gov.nist.javax.sip.header.HeaderFactoryImpl();
			AF = new gov.nist.javax.sip.address.AddressFactoryImpl();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** What the stand-in's calls and transactions receive from the provider. */
	public interface Handler {
		void onResponse(Message resp);

		void onTimeout(ClientTransaction ct);

		default void onRequest(Message req) {
		}
	}

	private final String ip;
	private final int port;
	private final SipStack stack;
	private final javax.sip.SipProvider provider;
	private volatile SipURL outboundProxy;
	private final Map<String, SipProviderListener> listeners = new ConcurrentHashMap<>();
	private final Map<String, Handler> calls = new ConcurrentHashMap<>();

	public SipProvider(String ip, int port) {
		this.ip = ip;
		this.port = port;
		Properties p = new Properties();
		p.setProperty("javax.sip.STACK_NAME", "zoolu-" + ip + "-" + port + "-" + count.incrementAndGet());
		p.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
		p.setProperty("gov.nist.javax.sip.LOG_MESSAGE_CONTENT", "false");
		p.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1"); // in-order processing (183 before 200)
		SipStack s = null;
		try {
			s = new SipStackImpl(p);
			provider = s.createSipProvider(s.createListeningPoint(ip, port, ListeningPoint.UDP));
			provider.addSipListener(this);
			s.start();
		} catch (SipException | TooManyListenersException | javax.sip.InvalidArgumentException e) {
			if (s != null)
				stop(s); // its threads, when the port was taken
			throw new IllegalStateException("cannot listen on " + ip + ":" + port, e);
		}
		stack = s;
	}

	public SipStack getStack() {
		return stack;
	}

	public javax.sip.SipProvider getJainProvider() {
		return provider;
	}

	public String getViaAddress() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	/** "user@ip:port" */
	public String getContactAddress(String user) {
		return user + "@" + ip + ":" + port;
	}

	/** Out-of-dialog requests go to this proxy while set (null or an empty host: none). */
	public void setOutboundProxy(SipURL proxy) {
		outboundProxy = proxy == null || proxy.getHost() == null || proxy.getHost().isEmpty() ? null : proxy;
	}

	public void addSelectiveListener(MethodId method, SipProviderListener listener) {
		listeners.put(method.toString(), listener);
	}

	public void removeSelectiveListener(MethodId method) {
		listeners.remove(method.toString());
	}

	public void addCall(String callId, Handler call) {
		calls.put(callId, call);
	}

	public void removeCall(String callId) {
		calls.remove(callId);
	}

	/**
	 * Sends a response on its request's server transaction, else statelessly; a request
	 * statelessly.
	 */
	public void sendMessage(Message msg) {
		try {
			javax.sip.message.Message m = msg.getJainMessage();
			if (m instanceof Request)
				provider.sendRequest((Request) m);
			else if (msg.getTransaction() instanceof ServerTransaction)
				((ServerTransaction) msg.getTransaction()).sendResponse((javax.sip.message.Response) m);
			else
				provider.sendResponse((javax.sip.message.Response) m);
		} catch (Exception e) {
			log(e);
		}
	}

	/**
	 * Sends a request on a new client transaction (or the ready one it carries), whose responses and
	 * timeout go to the handler. Out of a dialog, a Route to the outbound proxy is added while set.
	 */
	public ClientTransaction sendRequest(Message req, Handler handler, Dialog dialog) throws SipException {
		Request r = (Request) req.getJainMessage();
		ClientTransaction ct = null;
		if (req.getTransaction() instanceof ClientTransaction && req.getTransaction().getState() == null)
			ct = (ClientTransaction) req.getTransaction();
		if (ct == null) {
			SipURL proxy = outboundProxy;
			if (dialog == null && proxy != null && r.getHeader(RouteHeader.NAME) == null) {
				try {
					SipURI uri = AF.createSipURI(null, proxy.getHost());
					if (proxy.getPort() > 0)
						uri.setPort(proxy.getPort());
					uri.setLrParam();
					r.addFirst(HF.createRouteHeader(AF.createAddress(uri)));
				} catch (ParseException e) {
					throw new SipException("bad outbound proxy " + proxy, e);
				}
			}
			ct = provider.getNewClientTransaction(r);
		}
		ct.setApplicationData(handler);
		req.setTransaction(ct);
		if (dialog != null)
			dialog.sendRequest(ct);
		else
			ct.sendRequest();
		return ct;
	}

	/** The request's server transaction, made when needed; null for a retransmission. */
	public ServerTransaction getServerTransaction(Message req) {
		if (req.getTransaction() instanceof ServerTransaction)
			return (ServerTransaction) req.getTransaction();
		try {
			ServerTransaction st = provider.getNewServerTransaction((Request) req.getJainMessage());
			req.setTransaction(st);
			return st;
		} catch (Exception e) {
			return null;
		}
	}

	/** Stops the stack and frees the port (takes about a second: JAIN-SIP's stop waits). */
	public void halt() {
		listeners.clear();
		calls.clear();
		provider.removeSipListener(this);
		stop(stack);
	}

	private static void stop(SipStack stack) {
		EventScanner scanner = ((SipStackImpl) stack).getEventScanner();
		for (int i = 0; i < 3; i++) {
			try {
				stack.stop();
				break;
			} catch (RuntimeException e) { // stopped before its UDP thread ran: the socket is closed,
				try { // let the thread start and stop the rest again
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					break;
				}
			}
		}
		if (scanner != null) // wakes the stopped event thread, which JAIN-SIP leaves waiting
			scanner.addEvent(new EventWrapper(new EventObject(stack), null));
	}

	public static void log(Throwable e) {
		System.err.println("org.zoolu stand-in: " + e);
	}

	@Override
	public void processRequest(RequestEvent ev) {
		try {
			Request r = ev.getRequest();
			Message msg = new Message(r, ev.getServerTransaction());
			Handler call = calls.get(((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId());
			if (call != null) {
				call.onRequest(msg);
				return;
			}
			String method = r.getMethod();
			if (method.equals(Request.ACK) || getServerTransaction(msg) == null)
				return;
			boolean inDialog = ((ToHeader) r.getHeader(ToHeader.NAME)).getTag() != null;
			SipProviderListener l = inDialog ? null : listeners.get(method);
			if (l != null)
				l.onReceivedMessage(this, msg);
			else
				sendMessage(MessageFactory.createResponse(msg, inDialog ? 481
						: method.equals(Request.INVITE) ? 480 : 405, null, null));
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void processResponse(ResponseEvent ev) {
		ClientTransaction ct = ev.getClientTransaction();
		if (ct != null && ct.getApplicationData() instanceof Handler) {
			try {
				((Handler) ct.getApplicationData()).onResponse(new Message(ev.getResponse(), ct));
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void processTimeout(TimeoutEvent ev) {
		ClientTransaction ct = ev.isServerTransaction() ? null : ev.getClientTransaction();
		if (ct != null && ct.getApplicationData() instanceof Handler) {
			try {
				((Handler) ct.getApplicationData()).onTimeout(ct);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void processIOException(IOExceptionEvent ev) {
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent ev) {
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent ev) {
	}
}
