/*
 * Stand-in for org.zoolu (not served): an SDP session description, built and parsed by JAIN-SIP's SDP
 * classes. An empty address is written as the unspecified address 0.0.0.0.
 */
package org.zoolu.a;

import java.util.Vector;

import javax.sdp.Attribute;
import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.Origin;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;
import javax.sdp.SessionName;
import javax.sdp.Time;

public class i {
    static final SdpFactory factory = SdpFactory.getInstance();

    public Origin b;
    public SessionName c;
    public Connection d;
    public Time e;
    public Vector g = new Vector();

    public i(String owner, String address) {
        String host = address == null || address.isEmpty() ? "0.0.0.0" : address;
        try {
            b = factory.createOrigin(owner, System.currentTimeMillis() / 1000, 1, "IN", "IP4", host);
            c = factory.createSessionName("-");
            d = factory.createConnection("IN", "IP4", host);
            e = factory.createTime();
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /** Parses SDP text; null or unreadable text gives a description with no fields or media. */
    public i(String text) {
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        try {
            SessionDescription sd = factory.createSessionDescription(text);
            b = sd.getOrigin();
            c = sd.getSessionName();
            d = sd.getConnection();
            Vector times = sd.getTimeDescriptions(false);
            e = times == null || times.isEmpty() ? factory.createTime() : ((javax.sdp.TimeDescription) times.get(0)).getTime();
            Vector medias = sd.getMediaDescriptions(false);
            for (Object item : medias == null ? new Vector() : medias) {
                MediaDescription md = (MediaDescription) item;
                Vector attributes = new Vector();
                Vector given = md.getAttributes(false);
                for (Object attr : given == null ? new Vector() : given) {
                    attributes.add(new a(((Attribute) attr).getName(), ((Attribute) attr).getValue()));
                }
                javax.sdp.Media m = md.getMedia();
                g.add(new c(new d(m.getMediaType(), m.getMediaPort(), m.getProtocol(), m.getMediaFormats(false)), null, attributes));
            }
        } catch (Exception ex) {
            g = new Vector();
        }
    }

    public i(Origin origin, SessionName name, Connection connection, Time time) {
        b = origin;
        c = name;
        d = connection;
        e = time;
    }

    public void a(c media) {
        g.add(media);
    }

    public void a(Vector medias) {
        g.addAll(medias);
    }

    /** The first media of that type, or null. */
    public c a(String type) {
        for (Object media : g) {
            if (((c) media).a.a().equals(type)) {
                return (c) media;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        try {
            SessionDescription sd = factory.createSessionDescription();
            if (b != null) sd.setOrigin(b);
            if (c != null) sd.setSessionName(c);
            if (d != null) sd.setConnection(d);
            Vector times = new Vector();
            times.add(factory.createTimeDescription(e != null ? e : factory.createTime()));
            sd.setTimeDescriptions(times);
            Vector medias = new Vector();
            for (Object item : g) {
                c media = (c) item;
                String[] formats = new String[media.a.formats.size()];
                for (int n = 0; n < formats.length; n++) {
                    formats[n] = String.valueOf(media.a.formats.get(n));
                }
                MediaDescription md = factory.createMediaDescription(media.a.type, media.a.port, 1, media.a.proto, formats);
                Vector attributes = md.getAttributes(true);
                for (Object attr : media.attributes) {
                    attributes.add(factory.createAttribute(((a) attr).name, ((a) attr).value));
                }
                medias.add(md);
            }
            sd.setMediaDescriptions(medias);
            return sd.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
