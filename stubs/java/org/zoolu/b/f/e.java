/* Stand-in for org.zoolu (not served): a SIP message (request or response) over JAIN-SIP's. */
package org.zoolu.b.f;

import javax.sip.RequestEvent;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.Header;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.b.e.m;
import org.zoolu.b.g.f;

public class e {
    public final Message message;
    /** The event a received request came with, else null. */
    public final RequestEvent event;

    public e(Message message, RequestEvent event) {
        this.message = message;
        this.event = event;
    }

    /** The header of that name, or null. */
    public m e(String name) {
        Header header = message.getHeader(name);
        if (header == null) {
            return null;
        }
        String text = header.toString();
        return new m(name, text.substring(text.indexOf(':') + 1).trim());
    }

    public boolean d(String name) {
        return message.getHeader(name) != null;
    }

    /** Adds a header, at the top of those of its name or after them. */
    public void a(m header, boolean top) {
        try {
            Header h = f.headers.createHeader(header.name, header.value);
            if (top) {
                message.addFirst(h);
            } else {
                message.addLast(h);
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /** Sets a one-value header. */
    public void a(m header) {
        try {
            message.setHeader(f.headers.createHeader(header.name, header.value));
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /** Sets the body, of the given content type. */
    public void a(String type, String body) {
        try {
            String[] parts = type.split("/");
            ContentTypeHeader ct = f.headers.createContentTypeHeader(parts[0], parts[1]);
            message.setContent(body, ct);
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /** The first line. */
    public String p() {
        if (message instanceof Request) {
            return ((Request) message).getMethod() + " " + ((Request) message).getRequestURI() + " SIP/2.0";
        }
        return "SIP/2.0 " + ((Response) message).getStatusCode() + " " + ((Response) message).getReasonPhrase();
    }

    /** The To header. */
    public m r() {
        return e("To");
    }

    /** The Call-ID header. */
    public m E() {
        return e("Call-ID");
    }

    /** The body, or null. */
    public String I() {
        byte[] raw = message.getRawContent();
        return raw == null ? null : new String(raw, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The status line of a response. */
    public g o() {
        Response response = (Response) message;
        return new g(response.getStatusCode(), response.getReasonPhrase());
    }

    public boolean isRequest() {
        return message instanceof Request;
    }

    @Override
    public String toString() {
        return message.toString();
    }
}
