/*
 * Stand-in for org.zoolu (not served): a call (INVITE dialog) over JAIN-SIP. States: 1 outgoing not
 * yet answered, 2 incoming not yet answered, 6 established, 7 closed.
 */
package org.zoolu.b.c;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.FromHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.b.g.g;

public class f extends a implements org.zoolu.b.g.f.Client, g {
    final org.zoolu.b.g.f provider;
    final String user, realm, password;
    final e listener;
    volatile int state = 0;
    String localSdp, remoteSdp, callId;
    boolean challenged;
    ClientTransaction invite;
    ServerTransaction incoming;
    Dialog dialog;

    public f(org.zoolu.b.g.f provider, org.zoolu.b.a.a from, String user, String realm, String password, e listener) {
        this.provider = provider;
        this.user = user;
        this.realm = realm;
        this.password = password;
        this.listener = listener;
    }

    /** Sends the INVITE. */
    public void a(org.zoolu.b.f.e request) {
        localSdp = request.I();
        callId = request.E().a();
        provider.byCallId.put(callId, this);
        state = 1;
        try {
            send(provider.provider.getNewClientTransaction((Request) request.message));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void send(ClientTransaction transaction) throws Exception {
        invite = transaction;
        transaction.setApplicationData(this);
        transaction.sendRequest();
    }

    void incoming(org.zoolu.b.f.e request) {
        try {
            incoming = request.event.getServerTransaction() != null ? request.event.getServerTransaction()
                    : provider.provider.getNewServerTransaction((Request) request.message);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        dialog = incoming.getDialog();
        remoteSdp = request.I();
        callId = request.E().a();
        provider.byCallId.put(callId, this);
        state = 2;
        SipURI caller = (SipURI) ((FromHeader) request.message.getHeader(FromHeader.NAME)).getAddress().getURI();
        listener.a(this, new org.zoolu.b.a.a(org.zoolu.b.a.b.of(caller)));
    }

    /** The far end's SDP: its offer, or its answer. */
    public String b() {
        return remoteSdp;
    }

    /** Our SDP: the INVITE's body, or what we answered with. */
    public String a() {
        return localSdp;
    }

    /** Answers an incoming call not yet answered with sdp; otherwise does nothing. */
    public synchronized void a(String sdp) {
        if (state == 2) {
            localSdp = sdp;
            Response ok = respond(Response.OK, sdp);
            if (ok != null) {
                state = 6;
            }
        }
    }

    /** Rings (180) an incoming call. */
    public void c() {
        if (state == 2) {
            respond(Response.RINGING, null);
        }
    }

    /** Refuses an incoming call not yet answered; otherwise hangs up. */
    public synchronized void d() {
        if (state == 2) {
            respond(Response.DECLINE, null);
            close();
        } else {
            e();
        }
    }

    /** Hangs up: CANCEL before the answer, BYE after, nothing once closed. */
    public synchronized void e() {
        try {
            if (state == 1) {
                close();
                provider.provider.getNewClientTransaction(invite.createCancel()).sendRequest();
            } else if (state == 6) {
                close();
                ClientTransaction bye = provider.provider.getNewClientTransaction(dialog.createRequest(Request.BYE));
                dialog.sendRequest(bye);
            } else if (state == 2) {
                d();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean b(int s) {
        return state == s;
    }

    void close() {
        state = 7;
        provider.byCallId.remove(callId);
    }

    Response respond(int code, String sdp) {
        try {
            Response response = org.zoolu.b.g.f.messages.createResponse(code, incoming.getRequest());
            if (code > 100 && dialog != null && dialog.getLocalTag() != null) {
                ((javax.sip.header.ToHeader) response.getHeader("To")).setTag(dialog.getLocalTag());
            } else if (code > 100) {
                ((javax.sip.header.ToHeader) response.getHeader("To")).setTag(org.zoolu.b.g.f.g());
            }
            SipURI contact = (SipURI) org.zoolu.b.g.f.addresses.createSipURI(null, provider.ip);
            contact.setPort(provider.port);
            response.addHeader(org.zoolu.b.g.f.headers.createContactHeader(org.zoolu.b.g.f.addresses.createAddress(contact)));
            if (sdp != null) {
                response.setContent(sdp, org.zoolu.b.g.f.headers.createContentTypeHeader("application", "sdp"));
            }
            incoming.sendResponse(response);
            return response;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public void response(ResponseEvent event) {
        Response response = event.getResponse();
        int code = response.getStatusCode();
        org.zoolu.b.f.e message = new org.zoolu.b.f.e(response, null);
        String body = message.I();
        if (code < 200) {
            if (state != 1) {
                return;
            }
            if (code == 180) {
                listener.b(this, message);
            } else if (code == 183 && body != null) {
                remoteSdp = body;
                listener.a(this, message);
            }
        } else if (code < 300) {
            try {
                Dialog answered = event.getDialog() != null ? event.getDialog() : event.getClientTransaction().getDialog();
                long cseq = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber();
                answered.sendAck(answered.createAck(cseq));
                dialog = answered;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            synchronized (this) {
                if (state != 1) {
                    return;
                }
                remoteSdp = body;
                state = 6;
            }
            listener.a(this, response.getReasonPhrase(), message);
        } else if ((code == 401 || code == 407) && user != null && !challenged && state == 1) {
            challenged = true;
            try {
                send(org.zoolu.b.h.h.challenge(provider, event, user, realm, password));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (state == 1) {
            close();
            listener.b(this, response.getReasonPhrase(), message);
        }
    }

    @Override
    public void timeout() {
        if (state == 1) {
            close();
            listener.d(this, null);
        }
    }

    /** Requests within the call: the far end's BYE or CANCEL. */
    @Override
    public void a(org.zoolu.b.g.f p, org.zoolu.b.f.e request) {
        String method = ((Request) request.message).getMethod();
        try {
            ServerTransaction transaction = request.event.getServerTransaction() != null ? request.event.getServerTransaction()
                    : Request.ACK.equals(method) ? null : p.provider.getNewServerTransaction((Request) request.message);
            if (Request.BYE.equals(method)) {
                transaction.sendResponse(org.zoolu.b.g.f.messages.createResponse(Response.OK, (Request) request.message));
                if (state == 6) {
                    close();
                    listener.e(this, request);
                }
            } else if (Request.CANCEL.equals(method)) {
                transaction.sendResponse(org.zoolu.b.g.f.messages.createResponse(Response.OK, (Request) request.message));
                if (state == 2) {
                    respond(Response.REQUEST_TERMINATED, null);
                    close();
                    listener.c(this, request);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
