/*
 * Stand-in for the operator's servers (a plain stand-in, loopback only). SIP: answers opcode
 * MESSAGEs, REGISTERs with digest, INVITEs (402 without balance, 180/200 and RTP echo for the echo
 * number, passed on to a registered subscriber, 404 otherwise), and can call a registered subscriber itself, as the far end with echo
 * media. HTTP: the balance URL and the REST API. It answers from stubs/operator-data.json and keeps what it saw for the tests to read.
 */
package stubs.operator;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zoolu.b.g.f;

public final class OperatorServer implements SipListener {
    public static final String HOST = "127.0.0.1", REALM = "voicebold";

    public final JSONObject data;
    public final int sipPort;
    public final SipStack stack;
    public final SipProvider provider;
    final DatagramSocket media;
    /** Every request received, as "METHOD user" plus its headers' text. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Final answers the subscribers gave to our own calls. */
    public final List<Integer> answers = Collections.synchronizedList(new ArrayList<Integer>());
    /** RFC 2833 events received on the echo media (event codes, one per packet). */
    public final List<Integer> dtmf = Collections.synchronizedList(new ArrayList<Integer>());
    /** Answered calls: caller, number, seconds, stop time. */
    public final List<String[]> cdrs = Collections.synchronizedList(new ArrayList<String[]>());
    public volatile int rtpPackets;
    /** Registered subscribers: user -> "host:port". */
    public final Map<String, String> bindings = new ConcurrentHashMap<String, String>();
    /** Calls passed on: our INVITE to the callee -> the caller's INVITE; Call-ID -> the other side's dialog. */
    final Map<ClientTransaction, ServerTransaction> legs = new ConcurrentHashMap<ClientTransaction, ServerTransaction>();
    final Map<String, Dialog> bridged = new ConcurrentHashMap<String, Dialog>();
    final Map<String, long[]> callStart = new ConcurrentHashMap<String, long[]>();
    final Map<String, String[]> callParties = new ConcurrentHashMap<String, String[]>();
    volatile ServerTransaction ringing;
    volatile ClientTransaction ourInvite;
    volatile Dialog ourDialog, echoCall;
    public final String balanceUrl, apiBaseUrl;
    final HttpServer http;

    public OperatorServer(String dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName(HOST))) {
            sipPort = probe.getLocalPort();
        }
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "operator-" + sipPort);
        properties.setProperty("gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");
        stack = f.factory.createSipStack(properties);
        provider = stack.createSipProvider(stack.createListeningPoint(HOST, sipPort, "udp"));
        provider.addSipListener(this);
        stack.start();
        media = new DatagramSocket(0, InetAddress.getByName(HOST));
        http = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
        http.createContext("/", this::rest);
        http.start();
        balanceUrl = "http://" + HOST + ":" + http.getAddress().getPort() + "/balance?subscriberId=";
        apiBaseUrl = "http://" + HOST + ":" + http.getAddress().getPort() + "/api/rest/v1/";
        Thread echo = new Thread(this::echo, "operator-rtp");
        echo.setDaemon(true);
        echo.start();
    }

    public String address() {
        return HOST + ":" + sipPort;
    }

    public void stop() {
        stack.stop();
        media.close();
        http.stop(0);
    }

    /** The REST API: the balance URL (plain text) and the subscriber/... calls (JSON). */
    void rest(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (pair.contains("=")) {
                form.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"),
                        URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
            }
        }
        String answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), form);
        } catch (Exception ex) {
            answer = "{\"status\":\"failure\",\"code\":500,\"message\":\"" + ex.getMessage() + "\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    String answer(String path, Map<String, String> form) throws Exception {
        JSONObject subscriber = subscriber(form.get("subscriberId"));
        if (path.equals("/balance")) {
            return subscriber == null ? "Unknown subscriber" : subscriber.getString("balance");
        }
        String call = path.substring(path.lastIndexOf('/') + 1);
        JSONObject answer = new JSONObject();
        if (call.equals("checkrates")) {
            JSONArray rates = data.getJSONObject("rates").optJSONArray(form.get("countrycode"));
            return rates == null ? answer.put("status", "failure").toString()
                    : answer.put("status", "success").put("records", rates).toString();
        }
        if (subscriber == null) {
            return answer.put("status", "failure").put("code", 404).put("message", "INVALID USER").toString();
        }
        String password = subscriber.getString("password");
        if (call.equals("changepassword")) {
            if (!password.equals(form.get("oldPassword"))) {
                return answer.put("status", "failure").put("code", "401").put("message", "Old Password Incorrect").toString();
            }
            subscriber.put("password", form.get("newPassword"));
            return answer.put("status", "success").put("code", "200").put("message", "Password Changed Successfully").toString();
        }
        if (!password.equals(form.get("subscriberPwd"))) {
            return answer.put("status", "failure").put("code", 401).put("message", "Authentication Failed").toString();
        }
        double balance = Double.parseDouble(subscriber.getString("balance"));
        if (call.equals("paymenthistory") || call.equals("transferhistory")) {
            JSONArray rows = data.getJSONObject(call.equals("paymenthistory") ? "payments" : "transfers")
                    .optJSONArray(form.get("subscriberId"));
            return answer.put("status", "success").put("records", rows == null ? new JSONArray() : rows).toString();
        }
        if (call.equals("callhistory")) {
            JSONArray rows = new JSONArray();
            for (String[] cdr : cdrs) {
                if (cdr[0].equals(form.get("subscriberId"))) {
                    rows.put(new JSONObject().put("Called-Number", cdr[1]).put("Duration", cdr[2]).put("Stop-Time", cdr[3]));
                }
            }
            return answer.put("status", "success").put("records", rows).toString();
        }
        if (call.equals("rechargepin")) {
            String value = data.getJSONObject("pins").optString(form.get("pin"), null);
            if (value == null) {
                return answer.put("code", 404).put("message", "Invalid PIN").toString();
            }
            data.getJSONObject("pins").remove(form.get("pin"));
            subscriber.put("balance", String.format("%.2f", balance + Double.parseDouble(value)));
            return answer.put("code", 200).put("message", "Recharge Successful").toString();
        }
        if (call.equals("transferamount")) {
            double amount = Double.parseDouble(form.get("amount"));
            JSONObject receiver = subscriber(form.get("to"));
            String message = receiver == null ? "INVALID USER"
                    : form.get("to").equals(form.get("subscriberId")) ? "You are trying to transfer the amount  yourself"
                    : amount <= 0 ? "Negative / 0 Value is  not allowed"
                    : amount > balance ? "Insufficient Balance In Master Pin" : null;
            if (message != null) {
                return answer.put("code", 400).put("message", message).toString();
            }
            subscriber.put("balance", String.format("%.2f", balance - amount));
            receiver.put("balance", String.format("%.2f", Double.parseDouble(receiver.getString("balance")) + amount));
            return answer.put("code", 200).put("message", "Amount Transferred Successfully").toString();
        }
        return answer.put("status", "failure").put("code", 404).put("message", "Unknown request").toString();
    }

    JSONObject subscriber(String user) throws Exception {
        return user == null ? null : data.getJSONObject("subscribers").optJSONObject(user);
    }

    /** Every RTP packet is sent back where it came from; DTMF events are noted. */
    void echo() {
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            while (true) {
                packet.setLength(buffer.length);
                media.receive(packet);
                rtpPackets++;
                // Only payload type 101 counts as DTMF, whatever the offer mapped, and the event
                // code is read at byte 12, which assumes a bare 12-byte RTP header; RFC 2833 sends
                // each key press in several packets, so one press adds several entries to dtmf.
                if ((buffer[1] & 0x7F) == 101 && packet.getLength() >= 16) {
                    dtmf.add((int) buffer[12]);
                }
                media.send(new DatagramPacket(buffer, packet.getLength(), packet.getSocketAddress()));
            }
        } catch (IOException closed) {
            // stopped
        }
    }

    String sdp(String formats) {
        return "v=0\r\no=operator 1 1 IN IP4 " + HOST + "\r\ns=-\r\nc=IN IP4 " + HOST + "\r\nt=0 0\r\nm=audio "
                + media.getLocalPort() + " RTP/AVP " + formats + "\r\n";
    }

    static String user(Header header) {
        SipURI uri = (SipURI) (header instanceof FromHeader ? ((FromHeader) header).getAddress()
                : ((ToHeader) header).getAddress()).getURI();
        return uri.getUser();
    }

    static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    void respond(ServerTransaction transaction, Request request, int code, String sdp, Header... extra) throws Exception {
        Response response = f.messages.createResponse(code, request);
        ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
        if (to.getTag() == null && code > 100) {
            to.setTag(transaction != null && transaction.getDialog() != null && transaction.getDialog().getLocalTag() != null
                    ? transaction.getDialog().getLocalTag() : Long.toHexString(System.nanoTime()));
        }
        for (Header header : extra) {
            response.addHeader(header);
        }
        if (code > 100 && code < 300) {
            SipURI contact = f.addresses.createSipURI("operator", HOST);
            contact.setPort(sipPort);
            response.addHeader(f.headers.createContactHeader(f.addresses.createAddress(contact)));
        }
        if (sdp != null) {
            response.setContent(sdp, f.headers.createContentTypeHeader("application", "sdp"));
        }
        if (transaction != null) {
            transaction.sendResponse(response);
        } else {
            provider.sendResponse(response);
        }
    }

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        String method = request.getMethod();
        String target = ((SipURI) request.getRequestURI()).getUser();
        requests.add(method + " " + target + "\n" + request);
        try {
            if (Request.ACK.equals(method)) {
                return;
            }
            ServerTransaction transaction = event.getServerTransaction() != null ? event.getServerTransaction()
                    : provider.getNewServerTransaction(request);
            if (Request.MESSAGE.equals(method)) {
                opcode(transaction, request, target);
            } else if (Request.REGISTER.equals(method)) {
                register(transaction, request);
            } else if (Request.INVITE.equals(method)) {
                invite(transaction, request, target);
            } else if (Request.BYE.equals(method)) {
                // Every BYE gets 200, even one whose Call-ID matches no call, where RFC 3261
                // answers 481.
                respond(transaction, request, 200, null);
                endCall(request);
            } else if (Request.CANCEL.equals(method)) {
                respond(transaction, request, 200, null);
                if (ringing != null) {
                    respond(ringing, ringing.getRequest(), 487, null);
                    ringing = null;
                }
            } else {
                // Any other method gets a bare 200, where an RFC 3261 server answers a method it
                // does not support with 405 and an Allow header.
                respond(transaction, request, 200, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void opcode(ServerTransaction transaction, Request request, String opcode) throws Exception {
        if (!data.getJSONArray("operators").toString().contains("\"" + opcode + "\"")) {
            respond(transaction, request, 404, null);
            return;
        }
        respond(transaction, request, 200, null,
                f.headers.createHeader("out", address()), f.headers.createHeader("si", address()),
                f.headers.createHeader("bal", "0"), f.headers.createHeader("hd", data.getString("header")),
                f.headers.createHeader("ft", data.getString("footer")),
                f.headers.createHeader("ptime", new JSONObject().put("burl", balanceUrl).toString()),
                f.headers.createHeader("fetchip", "[\"" + address() + "\"]"));
    }

    void register(ServerTransaction transaction, Request request) throws Exception {
        String user = user(request.getHeader(FromHeader.NAME));
        JSONObject subscriber = subscriber(user);
        AuthorizationHeader auth = (AuthorizationHeader) request.getHeader(AuthorizationHeader.NAME);
        if (subscriber == null) {
            respond(transaction, request, 404, null);
        } else if (auth == null) {
            javax.sip.header.WWWAuthenticateHeader challenge = f.headers.createWWWAuthenticateHeader("Digest");
            challenge.setRealm(REALM);
            challenge.setNonce(Long.toHexString(System.nanoTime()));
            challenge.setAlgorithm("MD5");
            respond(transaction, request, 401, null, challenge);
        } else {
            // The expected response uses the URI from the Authorization header and no qop, nc or
            // cnonce, so only the plain digest form without qop can match.
            String expected = md5(md5(user + ":" + REALM + ":" + subscriber.getString("password")) + ":"
                    + auth.getNonce() + ":" + md5("REGISTER:" + auth.getURI()));
            if (!expected.equals(auth.getResponse())) {
                respond(transaction, request, 403, null);
                return;
            }
            ExpiresHeader expires = (ExpiresHeader) request.getHeader(ExpiresHeader.NAME);
            SipURI contact = (SipURI) ((ContactHeader) request.getHeader(ContactHeader.NAME)).getAddress().getURI();
            // Each user keeps one binding with no expiry: a new REGISTER replaces it and only
            // Expires: 0 removes it, and the Contact's expires parameter is not read, unlike an
            // RFC 3261 registrar, which times bindings out.
            if (expires != null && expires.getExpires() == 0) {
                bindings.remove(user);
            } else {
                bindings.put(user, contact.getHost() + ":" + contact.getPort());
            }
            // This 200 lists no Contact bindings and no Expires, which RFC 3261 puts in a
            // registrar's 200.
            respond(transaction, request, 200, null);
        }
    }

    void invite(ServerTransaction transaction, Request request, String number) throws Exception {
        String caller = user(request.getHeader(FromHeader.NAME));
        JSONObject subscriber = subscriber(caller);
        if (subscriber == null || Double.parseDouble(subscriber.getString("balance")) <= 0) {
            respond(transaction, request, 402, null);
        } else if (number.equals(data.getString("echo"))) {
            String codec = null;
            for (String format : new String(request.getRawContent(), StandardCharsets.UTF_8).split("m=audio ")[1]
                    .split("\r?\n")[0].split(" ")) {
                if (codec == null && (format.equals("8") || format.equals("0"))) {
                    codec = format;
                }
            }
            respond(transaction, request, 180, null);
            String callId = ((javax.sip.header.CallIdHeader) request.getHeader("Call-ID")).getCallId();
            callStart.put(callId, new long[]{System.currentTimeMillis()});
            callParties.put(callId, new String[]{caller, number});
            echoCall = transaction.getDialog();
            respond(transaction, request, 200, sdp(codec + " 101"));
        } else if (bindings.containsKey(number)) {
            ClientTransaction leg = provider.getNewClientTransaction(invite(number, caller,
                    new String(request.getRawContent(), StandardCharsets.UTF_8)));
            legs.put(leg, transaction);
            leg.sendRequest();
        } else {
            respond(transaction, request, 404, null);
        }
    }

    void endCall(Request request) throws Exception {
        String callId = ((javax.sip.header.CallIdHeader) request.getHeader("Call-ID")).getCallId();
        Dialog other = bridged.remove(callId);
        if (other != null) {
            bridged.remove(other.getCallId().getCallId());
            other.sendRequest(provider.getNewClientTransaction(other.createRequest(Request.BYE)));
        }
        long[] start = callStart.remove(callId);
        String[] parties = callParties.remove(callId);
        if (start != null) {
            cdrs.add(new String[]{parties[0], parties[1], String.valueOf((System.currentTimeMillis() - start[0]) / 1000),
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())});
        }
    }

    /** Calls a registered subscriber from number, offering G.711 with echo media. */
    public void call(String user, String number) throws Exception {
        ourInvite = provider.getNewClientTransaction(invite(user, number, sdp("8 0 101")));
        ourDialog = null;
        ourInvite.sendRequest();
    }

    /** An INVITE to a registered subscriber, from number, offering sdp. */
    Request invite(String user, String number, String sdp) throws Exception {
        String[] binding = bindings.get(user).split(":");
        SipURI to = f.addresses.createSipURI(user, binding[0]);
        to.setPort(Integer.parseInt(binding[1]));
        SipURI from = f.addresses.createSipURI(number, HOST);
        List<ViaHeader> vias = new ArrayList<ViaHeader>();
        vias.add(f.headers.createViaHeader(HOST, sipPort, "udp", null));
        Request invite = f.messages.createRequest(to, Request.INVITE, provider.getNewCallId(),
                f.headers.createCSeqHeader(1L, Request.INVITE),
                f.headers.createFromHeader(f.addresses.createAddress(from), Long.toHexString(System.nanoTime())),
                f.headers.createToHeader(f.addresses.createAddress(to), null), vias, f.headers.createMaxForwardsHeader(70));
        SipURI contact = f.addresses.createSipURI(number, HOST);
        contact.setPort(sipPort);
        invite.addHeader(f.headers.createContactHeader(f.addresses.createAddress(contact)));
        invite.setContent(sdp, f.headers.createContentTypeHeader("application", "sdp"));
        return invite;
    }

    /** Hangs up the last answered echo call, as the far end. */
    public void hangUpEcho() throws Exception {
        Request bye = echoCall.createRequest(Request.BYE);
        echoCall.sendRequest(provider.getNewClientTransaction(bye));
        endCall(bye);
    }

    /** Cancels our call before it is answered. */
    public void cancel() throws Exception {
        provider.getNewClientTransaction(ourInvite.createCancel()).sendRequest();
    }

    /** Hangs up our answered call. */
    public void hangUp() throws Exception {
        ourDialog.sendRequest(provider.getNewClientTransaction(ourDialog.createRequest(Request.BYE)));
    }

    @Override
    public void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        if (!Request.INVITE.equals(cseq.getMethod())) {
            return;
        }
        ServerTransaction caller = legs.get(event.getClientTransaction());
        if (caller != null && response.getStatusCode() > 100) {
            try {
                byte[] body = response.getRawContent();
                respond(caller, caller.getRequest(), response.getStatusCode(),
                        body == null ? null : new String(body, StandardCharsets.UTF_8));
                if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
                    bridged.put(caller.getDialog().getCallId().getCallId(), event.getDialog());
                    bridged.put(event.getDialog().getCallId().getCallId(), caller.getDialog());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (response.getStatusCode() < 200) {
            return;
        }
        answers.add(response.getStatusCode());
        if (response.getStatusCode() < 300) {
            try {
                Dialog dialog = event.getDialog();
                dialog.sendAck(dialog.createAck(cseq.getSeqNumber()));
                ourDialog = dialog;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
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
