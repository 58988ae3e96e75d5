/*
 * Sets up and tears down the world each test runs in, and performs the Android steps Robolectric
 * leaves out. Before each test it loads a fresh operator server from stubs/operator-data.json,
 * points AppConfig and other statics at it or resets them, and registers the contacts provider.
 * After each test it stops the SIP session and the server. The helpers chain: login or launch
 * builds an activity and creates the services it started, and follow waits for the next activity
 * the app asks for and builds or reuses it. await pumps the main looper and hands queued
 * broadcasts to manifest receivers until a condition holds.
 */
package com.selsafen;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selsafen.sip.PresenceManager;
import com.selsafen.sip.SipEngine;
import com.selsafen.ui2.AppConfig;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.StartActivity;
import com.voicebold.dialer.app.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.zoolu.b.h.h;

import stubs.contacts.ContactsStub;
import stubs.operator.OperatorServer;

/** The host's part, as Android would do it, and the operator stand-in on loopback. */
public abstract class Host {
    protected OperatorServer operator;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        operator = new OperatorServer("stubs/operator-data.json");
        // The server list and base URL are static and outlive a test, so they are cleared and
        // pointed at this test's server.
        AppConfig.sipServers.clear();
        AppConfig.sipServers.add(operator.address());
        AppConfig.apiBaseUrl = operator.apiBaseUrl;
        AppConfig.autoLoginEnabled = false;
        PresenceManager.connected = false;
        MainActivity.loginState = "1";
        h.timeoutMillis = 1500;
        ContactsStub.contacts.clear();
        Contacts.handedOut.clear();
        // Registers the recording subclass under the stub's authority, so every contacts query the
        // app makes is recorded in handedOut.
        Robolectric.setupContentProvider(Contacts.class, ContactsStub.AUTHORITY);
    }

    @After
    public void stopHost() {
        // The engine instance exists only in tests that started the service, so it is checked
        // before the session is stopped.
        if (SipEngine.getInstance() != null) {
            SipEngine.getInstance().stopSession();
        }
        operator.stop();
    }

    /** The contacts stand-in, keeping each cursor it hands out. */
    public static class Contacts extends ContactsStub {
        /**
         * Static so the provider instance Robolectric creates and the tests share one list;
         * startHost clears it.
         */
        static final List<Cursor> handedOut = new ArrayList<Cursor>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, args, sortOrder);
            handedOut.add(cursor);
            return cursor;
        }
    }

    /**
     * Passes trivially when no cursor was handed out, so a caller that needs proof of a query
     * checks handedOut first.
     */
    protected static void assertContactCursorsClosed() {
        for (Cursor cursor : Contacts.handedOut) {
            assertTrue(cursor.isClosed());
        }
    }

    /** Runs the main looper until cond holds. */
    protected void await(BooleanSupplier cond) throws Exception {
        // Gives up after 20 seconds. Each pass runs queued main-looper work and delivers
        // broadcasts before testing cond, then sleeps 25 ms so background threads and the server
        // can progress.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverBroadcasts();
            if (cond.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("condition not reached");
    }

    /**
     * Index of the next recorded broadcast to deliver; it is kept across await calls, so each
     * broadcast reaches the receivers once.
     */
    int delivered = 0;

    /** Delivers the app's broadcasts to the receivers its manifest declares, as Android would. */
    void deliverBroadcasts() throws Exception {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (; delivered < sent.size(); delivered++) {
            Intent intent = sent.get(delivered);
            // Creates each matching receiver fresh with its no-argument constructor and calls it
            // on the app context, as Android does for a manifest receiver; a receiver class
            // without that constructor makes the call throw.
            for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                        .onReceive(app, intent);
            }
        }
    }

    /** Creates the services the app started, as Android would. */
    protected void startServices() {
        Intent service;
        // Drains the queue of started services. Only SipEngine is created, with flags 0 and start
        // id 1; any other service intent is dropped.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().equals(SipEngine.class.getName())) {
                SipEngine engine = Robolectric.buildService(SipEngine.class, service).create().startCommand(0, 1).get();
                // Broadcasts sent during create and the first start command go out before this
                // swap and are not copied.
                parcelBroadcasts(engine);
            }
        }
    }

    /**
     * Android parcels a broadcast's Intent when it is sent, so changing and sending the same Intent
     * again leaves what was sent before as it was; Robolectric keeps the object, so the service's
     * base context copies it, as Android's would.
     */
    static void parcelBroadcasts(ContextWrapper service) {
        try {
            Field base = ContextWrapper.class.getDeclaredField("mBase");
            base.setAccessible(true);
            // Replaces mBase with a wrapper around the old base; only the one-argument
            // sendBroadcast is overridden, so other overloads pass the original Intent on.
            base.set(service, new ContextWrapper((Context) base.get(service)) {
                @Override
                public void sendBroadcast(Intent intent) {
                    super.sendBroadcast(new Intent(intent));
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the activity an Intent asks for, once the app has asked for one. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Class<T> type) throws Exception {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so a started activity of any
        // other class is skipped and lost while waiting; the array carries the matching intent out
        // of the lambda.
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(type.getName()));
        ActivityController<?> running = shown.get(type);
        // Reuse needs an unfinished instance of the class in shown and SINGLE_TOP or CLEAR_TOP on
        // the intent; otherwise a new instance is built and replaces the old one in shown.
        if (running != null && !running.get().isFinishing()
                && (next[0].getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0) {
            return (T) running.pause().newIntent(next[0]).resume().get(); // brought to the front, as Android would
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, next[0]).setup();
        shown.put(type, controller);
        return controller.get();
    }

    /**
     * Holds the latest controller per activity class and is written only by follow, so activities
     * built by launch or login are not in it.
     */
    final Map<Class<?>, ActivityController<?>> shown = new HashMap<Class<?>, ActivityController<?>>();

    /**
     * Types the code, user, password and display name, then presses the login button without
     * waiting; callers follow MainActivity themselves.
     */
    protected StartActivity login(String user, String password, String operatorCode) {
        StartActivity start = launch(StartActivity.class);
        type(start, R.id.opTxt, operatorCode);
        type(start, R.id.username, user);
        type(start, R.id.password, password);
        type(start, R.id.dispName, "Alice");
        click(start, R.id.opButton);
        return start;
    }

    protected static String status(MainActivity main) {
        return ((TextView) main.findViewById(R.id.statusMsg)).getText().toString();
    }

    /** Logs in as alice and waits for the dialer to show "Registered". */
    protected MainActivity dialer() throws Exception {
        login("alice", "secret123", "4455");
        MainActivity main = follow(MainActivity.class);
        await(() -> "Registered".equals(status(main)));
        return main;
    }

    protected <T extends Activity> T launch(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        // Creates right away the services the activity started during setup.
        startServices();
        return activity;
    }

    /**
     * The view must be an EditText; setText replaces any earlier text.
     */
    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    protected void prefs(String key, String value) {
        // commit writes synchronously, so a read straight after sees the value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }
}
