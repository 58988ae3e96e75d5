package com.selsafen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.selsafen.sip.PresenceManager;
import com.selsafen.sip.SipEngine;
import com.selsafen.ui2.AppConfig;
import com.selsafen.ui2.MainActivity;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.zoolu.b.h.h;

import stubs.operator.OperatorServer;

/** The host's part, as Android would do it, and the operator stand-in on loopback. */
public abstract class Host {
    protected OperatorServer operator;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        operator = new OperatorServer("stubs/operator-data.json");
        AppConfig.sipServers.clear();
        AppConfig.sipServers.add(operator.address());
        AppConfig.autoLoginEnabled = false;
        PresenceManager.connected = false;
        MainActivity.loginState = "1";
        h.timeoutMillis = 1500;
    }

    @After
    public void stopHost() {
        if (SipEngine.getInstance() != null) {
            SipEngine.getInstance().stopSession();
        }
        operator.stop();
    }

    /** Runs the main looper until cond holds. */
    protected void await(BooleanSupplier cond) throws InterruptedException {
        for (int n = 0; n < 400; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("condition not reached");
    }

    /** Creates the services the app started, as Android would. */
    protected void startServices() {
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().equals(SipEngine.class.getName())) {
                Robolectric.buildService(SipEngine.class, service).create().startCommand(0, 1);
            }
        }
    }

    /** Launches the activity an Intent asks for, once the app has asked for one. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Class<T> type) throws Exception {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        startServices();
        return activity;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    protected void prefs(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }
}
