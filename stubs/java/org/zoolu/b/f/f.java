/* Stand-in for org.zoolu (not served): builds SIP requests and responses with JAIN-SIP's factories. */
package org.zoolu.b.f;

import java.util.ArrayList;

import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.b.a.a;
import org.zoolu.b.a.b;

public class f {
    /** A request to uri; a route to the provider's outbound proxy when it has one. */
    public static e a(org.zoolu.b.g.f p, String method, b uri, a to, a from, a contact, String callId, long cseq,
                      String body) {
        try {
            ArrayList<ViaHeader> vias = new ArrayList<ViaHeader>();
            vias.add(org.zoolu.b.g.f.headers.createViaHeader(p.ip, p.port, "udp", "z9hG4bK" + org.zoolu.b.g.f.g()));
            Request request = org.zoolu.b.g.f.messages.createRequest(uri.toSipUri(), method,
                    org.zoolu.b.g.f.headers.createCallIdHeader(callId),
                    org.zoolu.b.g.f.headers.createCSeqHeader(cseq, method),
                    org.zoolu.b.g.f.headers.createFromHeader(from.toAddress(), org.zoolu.b.g.f.g()),
                    org.zoolu.b.g.f.headers.createToHeader(to.toAddress(), null), vias,
                    org.zoolu.b.g.f.headers.createMaxForwardsHeader(70));
            String contactUser = contact != null ? contact.b.a() : from.b.a();
            request.addHeader(org.zoolu.b.g.f.headers.createContactHeader(
                    org.zoolu.b.g.f.addresses.createAddress(new b(contactUser, p.ip, p.port).toSipUri())));
            if (p.outbound != null) {
                b route = p.outbound;
                javax.sip.address.SipURI routeUri = new b(null, route.host, route.port).toSipUri();
                routeUri.setLrParam();
                request.addHeader(org.zoolu.b.g.f.headers.createRouteHeader(org.zoolu.b.g.f.addresses.createAddress(routeUri)));
            }
            if (body != null) {
                ContentTypeHeader type = org.zoolu.b.g.f.headers.createContentTypeHeader("application", "sdp");
                request.setContent(body, type);
            }
            return new e(request, null);
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /** A request of that method from from to to, in a new call. */
    public static e a(org.zoolu.b.g.f p, String method, a to, a from) {
        return a(p, method, to.b, to, from, null, p.f(), org.zoolu.b.g.f.e(), null);
    }

    /** An INVITE to uri offering sdp. */
    public static e a(org.zoolu.b.g.f p, b uri, a to, a from, a contact, String sdp) {
        return a(p, "INVITE", uri, to, from, contact, p.f(), org.zoolu.b.g.f.e(), sdp);
    }

    /** The response to request; a To tag is added when it has none. */
    public static e a(e request, int code, String reason, String to) {
        try {
            Response response = org.zoolu.b.g.f.messages.createResponse(code, (Request) request.message);
            response.setReasonPhrase(reason);
            ToHeader toHeader = (ToHeader) response.getHeader(ToHeader.NAME);
            if (toHeader.getTag() == null && code > 100) {
                toHeader.setTag(org.zoolu.b.g.f.g());
            }
            return new e(response, null);
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
    }
}
