/*
 * Places and answers SIP calls for the loaded account and drives audio media and call status for
 * each one. setupLocalSdp and buildSdp rebuild the shared sdp string with every known codec, or
 * only a negotiated one, plus payload 101. makeCall sends an INVITE carrying extra header fields,
 * or the callback at the incoming-call override stores an incoming transaction, and either way
 * sets callTransaction. hangUp, terminateCall and startMedia need callTransaction to be set first;
 * isActive copes with null. The superclass callback overrides broadcast numeric statuses through
 * engine, start or stop the DtmfSender stream and show or dismiss a foreground notification.
 */
package com.selsafen.sip;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.voicebold.dialer.app.R;
import com.selsafen.account.AccountInfo;
import com.selsafen.sip.codec.CodecInfo;
import com.selsafen.sip.codec.MediaNegotiator;
import com.selsafen.sip.media.AudioRouter;
import com.selsafen.sip.media.RtpSession;
import com.selsafen.sip.media.receiver.DtmfSender;
import com.selsafen.ui2.AppConfig;
import com.selsafen.ui2.MainActivity;
import com.selsafen.utils.ActivityUtils;
import com.selsafen.utils.ServiceUtils;

import java.util.Enumeration;
import java.util.Vector;

import org.zoolu.a.i;
import org.zoolu.b.c.f;
import org.zoolu.b.e.m;
import org.zoolu.c.n;

public final class CallSession extends org.zoolu.b.c.c implements org.zoolu.b.c.e {
    /**
     * Static, so the value written by the incoming-call callback is visible from every CallSession
     * instance.
     */
    public static String remoteAddress = "";
    static String speakerPrefKey = "Speaker";
    /**
     * Speaker preference read by makeCall; it holds "" when the key has never been stored.
     */
    static String lastSetting = null;
    String sdp = null; //local sdp
    Handler mainHandler = null;
    RtpSession mediaStream = null;
    protected f callTransaction = null;
    AccountInfo account = null;
    SipEngine engine = null;
    org.zoolu.b.g.f sipProvider = null;
    org.zoolu.b.a.a localUri = null;
    org.zoolu.b.a.a contactUri = null;
    SharedPreferences prefs = null;
    /**
     * makeCall sets this to true and the first startMedia clears it, so only one DtmfSender is
     * created per call even though two callbacks both call startMedia.
     */
    private boolean firstCall = true;

    /**
     * Default contructor.
     * @param engine      Sip Service handling the current session
     * @param sipProvider Reference to the sip provider
     */
    public CallSession(SipEngine engine, org.zoolu.b.g.f sipProvider) {
        super();
        this.engine = engine;
        this.sipProvider = sipProvider;
        // Account values are read once here, so makeCall keeps using them until a new CallSession
        // is built.
        account = AppConfig.loadAccountSettings(engine.getApplicationContext());
        this.localUri = new org.zoolu.b.a.a(account.username + "@" + account.domain);
        this.contactUri = new org.zoolu.b.a.a(this.sipProvider.b(localUri.b.a()));
        setupLocalSdp(null);
    }

    /**
     * Each call starts over from a fresh base built from user@domain and the local IP, so earlier
     * media lines are discarded. Null params offers every codec; negotiated params offers only
     * that codec.
     */
    private void setupLocalSdp(MediaNegotiator.CallParams params) {
        i localSdp = new i(account.username + "@" + account.domain,
                ServiceUtils.getLocalIpAddress());
        sdp = localSdp.toString();
        this.buildSdp("audio", ServiceUtils.getLocalPort(), params);
    }

    /**
     * Builds a local sdp
     */
    private void buildSdp(String mediaType, int port, MediaNegotiator.CallParams params) {
        //versioned sdp
        i localSdp = new i(this.sdp);
        // mediaFormats and mediaAttributes are filled in step, one rtpmap attribute per listed
        // payload number.
        Vector mediaFormats = new Vector();
        Vector mediaAttributes = new Vector();
        //Setup the preferred codec map
        if (params == null) {
            for (int id : MediaNegotiator.getCodecIds()) {
                CodecInfo ci = MediaNegotiator.getCodec(id);
                mediaFormats.add(String.valueOf(id));
                mediaAttributes.add(new org.zoolu.a.a("rtpmap", String.format("%d %s/%d", id, ci.getName(), ci.getSampleRate())));
            }
        } else {
            mediaFormats.add(String.valueOf(params.payloadType));
            mediaAttributes.add(new org.zoolu.a.a("rtpmap", String.format("%d %s/%d", params.payloadType, params.codec.getName(), params.codec.getSampleRate())));
        }
        // Added in both branches and always last. The format strings give the attributes "101
        // telephone-event/8000" and "101 0-15".
        mediaFormats.add("101");
        mediaAttributes.add(new org.zoolu.a.a("rtpmap", String.format("%d telephone-event/%d", 101, 8000)));
        mediaAttributes.add(new org.zoolu.a.a("fmtp", String.format("%d 0-15", 101)));
        org.zoolu.a.d media = new org.zoolu.a.d(mediaType, port, "RTP/AVP", mediaFormats);
        localSdp.a(new org.zoolu.a.c(media, null, mediaAttributes));
        this.sdp = localSdp.toString();
    }

    /**
     * Starts media applications.
     */
    private void startMedia() {
        // remote_port stays 0 if the remote SDP has no audio media.
        int remote_port = 0;
        String remote_address = null;
        // Parsed before setupLocalSdp runs, so the negotiation below sees the far end's offer and
        // not our rebuilt one.
        i remoteSdp = new i(callTransaction.b());
        // Our SDP is rebuilt with the codec negotiated from the far end's SDP only, before being
        // handed to the transaction.
        setupLocalSdp(MediaNegotiator.negotiate(remoteSdp));
        callTransaction.a(sdp);
        i localSdp = new i(callTransaction.a());
        // Stream parameters come from negotiating against the description read back from the
        // transaction after our sdp was set, not from remoteSdp directly.
        MediaNegotiator.CallParams cp = MediaNegotiator.negotiate(localSdp);
        int local_audio_port = localSdp.a("audio").a.b(); //local audio port
        n parser = new n(remoteSdp.d.toString());
        // The first two values from parser.s() are skipped; the third becomes remote_address.
        parser.s();
        parser.s();
        remote_address = parser.s();
        // If the remote description lists several audio entries, the port of the last one wins.
        for (Enumeration en = remoteSdp.g.elements(); en.hasMoreElements();) {
            org.zoolu.a.d md = ((org.zoolu.a.c) en.nextElement()).a;
            if (md.a().equals("audio")) {
                remote_port = md.b();
            }
        }
        // Later startMedia calls in the same call still renegotiate and pass sdp to the
        // transaction, but they reuse the running stream.
        if (firstCall) {
            firstCall = false;
            mediaStream = new DtmfSender(MainActivity.appContext, remote_address, remote_port, local_audio_port, cp);
            mediaStream.startSession();
        }
    }

    /**
     * Setting mediaStream to null makes a second stopMedia call skip stopSession.
     */
    private void stopMedia() {
        engine.stopForeground(true);
        if(mediaStream != null) {
            mediaStream.stopSession();
            mediaStream = null;
        }
        AudioRouter.restoreAudioState();
    }

    public final void hangUp() {
        callTransaction.e();
        engine.broadcastStatus(2002);
        stopMedia();
        AudioRouter.restoreAudioState();
    }

    /**
     * Attempts to make a new call
     *
     * @param callee Account being called
     */
    public final void makeCall(String callee) {
        // Reset so the first accepted-call callback for this call creates a new stream.
        firstCall = true;
        ActivityUtils.prepareForCall(MainActivity.appContext);
        engine.broadcastStatus(2010);
        org.zoolu.b.a.b to = new org.zoolu.b.a.b(callee, account.domain, account.port);
        org.zoolu.b.a.a toURI = new org.zoolu.b.a.a(callee + "@" + account.domain);
        setupLocalSdp(null);
        // The INVITE carries the full codec offer built just above.
        org.zoolu.b.f.e invite = org.zoolu.b.f.f.a(sipProvider, to, toURI, localUri, contactUri, sdp);
        callTransaction = new f(sipProvider, localUri, account.username, account.realm, account.password, this);
        // These three header fields are added to the INVITE before it goes to the transaction at
        // the next step.
        m opcode = new m("opcode", account.opcode);
        m mparam = new m("mparam", AppConfig.defaultAccount);
        m build = new m("build", AppConfig.buildVersion);
        invite.a(opcode, false);
        invite.a(mparam, false);
        invite.a(build, false);

        callTransaction.a(invite);
        lastSetting = PreferenceManager.getDefaultSharedPreferences(engine).getString(speakerPrefKey, ""); //Fetch last speaker settings
        AudioRouter.setCallMode();
    }

    @Override
    public final void a(org.zoolu.b.c.a cn, String reason, org.zoolu.b.f.e resp) {
        engine.broadcastStatus(2008);
        startMedia();
        Intent notificationIntent = new Intent(engine, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(engine, 0,
                notificationIntent, 0);
        Notification.Builder builder = new Notification.Builder(engine);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setUsesChronometer(true);
        }
        builder.setContentIntent(contentIntent);
        builder.setTicker(engine.getResources().getText(R.string.app_name));
        builder.setContentText("call connected");
        builder.setContentTitle(engine.getResources().getText(R.string.app_name));
        // The same id, 12345, is used for startForeground and notify, so only one entry shows, and
        // stopForeground(true) elsewhere removes it.
        engine.startForeground(12345, builder.getNotification());
        engine.notificationManager.notify(12345, builder.getNotification());
        super.a(cn, reason, resp);
    }

    @Override
    public final void a(org.zoolu.b.c.a cn, org.zoolu.b.f.e resp) {
        engine.broadcastStatus(2012);
        startMedia();
        super.a(cn, resp);
    }

    @Override
    public final void a(f cn, org.zoolu.b.a.a result) {
        engine.broadcastStatus(2011);
        this.remoteAddress = result.b.a();
        cn.c();
        callTransaction = cn;
    }

    /**
     * Rebuilds the full-codec local sdp and switches audio to call mode. It then sends the result
     * of org.zoolu.a.e.a(localSdp, remoteSdp) through the transaction after startMedia has run.
     */
    public final void restartMedia() {
        AudioRouter.setCallMode();
        setupLocalSdp(null);
        i localSdp = new i(sdp);
        i remoteSdp = new i(callTransaction.b());
        new i(localSdp.b, remoteSdp.c,
                localSdp.d, remoteSdp.e).a(localSdp.g);
        remoteSdp = org.zoolu.a.e.a(localSdp, remoteSdp);
        startMedia();
        callTransaction.a(remoteSdp.toString());
    }

    @Override
    public final void b(org.zoolu.b.c.a cn, String reason, org.zoolu.b.f.e resp) {
        stopMedia();
        engine.broadcastStatus(2007);
        AudioRouter.restoreAudioState(); //Stop audio activity
        if(reason.contains("Reset")) {
            engine.broadcastStatus(2018);
        } else if(resp.o().a() == 402) {
            engine.broadcastStatus(402);
        } else if(reason.contains("Limit Exceed")) {
            engine.broadcastStatus(2017);
        } else if(reason.contains("Contact Admin")) {
            engine.broadcastStatus(2016);
        } else if(resp.o().a() == 404) {
            engine.broadcastStatus(404);
        }
        this.engine.stopForeground(true);
        AudioRouter.restoreAudioState();
        super.b(cn, reason, resp);
    }

    @Override
    public final void b(org.zoolu.b.c.a cn, org.zoolu.b.f.e resp) {
        engine.broadcastStatus(2009);
        super.b(cn, resp);
    }

    /**
     * Unlike hangUp, this calls d() on the transaction instead of e() and never calls stopMedia.
     */
    public final void terminateCall() {
        engine.broadcastStatus(2007);
        callTransaction.d(); //Stop the current call
        AudioRouter.restoreAudioState();
        engine.stopForeground(true);  //Dismiss the notification
    }

    @Override
    public final void c(org.zoolu.b.c.a cn, org.zoolu.b.f.e resp) {
        engine.broadcastStatus(2005);
        engine.stopForeground(true);  //Dismiss the notification
        super.c(cn, resp);
    }

    @Override
    public final void d(org.zoolu.b.c.a cn, org.zoolu.b.f.e resp) {
        engine.broadcastStatus(2003);
        engine.stopForeground(true);  //Dismiss the notification
        super.d(cn, resp);
    }

    /**
     * Checks whether the call is in one of the states 6, 1 or 2
     *
     * @return boolean
     */
    public final boolean isActive() {
        return callTransaction != null && (callTransaction.b(6) || callTransaction.b(1) || callTransaction.b(2));
    }

    @Override
    public final void e(org.zoolu.b.c.a cn, org.zoolu.b.f.e resp) {
        engine.broadcastStatus(2004);
        hangUp();
        this.engine.stopForeground(true);  //Dismiss the notification
        super.e(cn, resp);
    }
}
