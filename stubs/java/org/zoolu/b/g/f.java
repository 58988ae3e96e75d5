/*
 * Stand-in for org.zoolu (not served): the SIP provider, one JAIN-SIP stack listening on UDP ip:port.
 * Received requests go to the listener of their Call-ID (a call's dialog), else to the one added for
 * their method; responses and timeouts go to the client transaction that sent the request.
 */
package org.zoolu.b.g;

import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;

import org.zoolu.b.a.b;
import org.zoolu.b.f.e;

public class f implements SipListener {
    public static final SipFactory factory = SipFactory.getInstance();
    public static final HeaderFactory headers;
    public static final AddressFactory addresses;
    public static final MessageFactory messages;
    static final Random random = new Random();
    static final AtomicInteger stacks = new AtomicInteger();

    static {
        factory.setPathName("gov.nist");
        try {
            headers = factory.createHeaderFactory();
            addresses = factory.createAddressFactory();
            messages = factory.createMessageFactory();
        } catch (Exception ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /** What a client transaction does with the answers to its request. */
    public interface Client {
        void response(ResponseEvent event);

        void timeout();
    }

    public final String ip;
    public final int port;
    public final SipStack stack;
    public final SipProvider provider;
    /** The outbound proxy, or null to send straight to the request URI. */
    public volatile b outbound;
    final Map<String, g> byMethod = new ConcurrentHashMap<String, g>();
    public final Map<String, g> byCallId = new ConcurrentHashMap<String, g>();

    public f(String ip, int port) {
        this.ip = ip;
        this.port = port;
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "zoolu-" + stacks.incrementAndGet() + "-" + port);
        properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1"); // messages handled in the order they came
        try {
            stack = factory.createSipStack(properties);
            ListeningPoint point = stack.createListeningPoint(ip, port, "udp");
            provider = stack.createSipProvider(point);
            provider.addSipListener(this);
            stack.start();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Takes the requests of that method. */
    public void a(c method, g listener) {
        byMethod.put(method.method, listener);
    }

    public void remove(String method, g listener) {
        byMethod.remove(method, listener);
    }

    /** Sets the outbound proxy; null sends straight to the request URI. */
    public void a(b proxy) {
        outbound = proxy;
    }

    /** Halts: stops listening. */
    public void a() {
        stack.stop();
    }

    /** Our own contact address for that user: user@ip:port. */
    public String b(String user) {
        return user + "@" + ip + ":" + port;
    }

    /** A new Call-ID. */
    public String f() {
        return random.nextLong() + "@" + ip;
    }

    /** A new tag. */
    public static String g() {
        return Integer.toHexString(random.nextInt());
    }

    /** The first CSeq number of a new request. */
    public static long e() {
        return 1 + random.nextInt(1000);
    }

    /** Sends a request or response without a transaction. */
    public void sendMessage(e message) {
        try {
            if (message.isRequest()) {
                provider.sendRequest((Request) message.message);
            } else {
                provider.sendResponse((javax.sip.message.Response) message.message);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        String callId = ((javax.sip.header.CallIdHeader) request.getHeader("Call-ID")).getCallId();
        g listener = byCallId.get(callId);
        if (listener == null) {
            listener = byMethod.get(request.getMethod());
        }
        if (listener != null) {
            listener.a(this, new e(request, event));
        }
    }

    @Override
    public void processResponse(ResponseEvent event) {
        if (event.getClientTransaction() != null && event.getClientTransaction().getApplicationData() instanceof Client) {
            ((Client) event.getClientTransaction().getApplicationData()).response(event);
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        if (!event.isServerTransaction() && event.getClientTransaction().getApplicationData() instanceof Client) {
            ((Client) event.getClientTransaction().getApplicationData()).timeout();
        }
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }
}
