/*
 * Opens the app's screens under Robolectric and checks what they show. The tests cover the launch
 * path from splash to login, a splash closed before its delay ends, the settings summaries and the
 * about text.
 */
package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.selsafen.ui2.AfterCall;
import com.selsafen.ui2.SettingsPreferenceActivity;
import com.selsafen.ui2.SplashScreen;
import com.selsafen.ui2.StartActivity;
import com.selsafen.ui2.aboutus;
import com.voicebold.dialer.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void launcherShowsSplashThenLoginScreen() throws Exception {
        // The launch intent is resolved from the manifest of com.voicebold.dialer.app, so this
        // checks that SplashScreen is the launcher entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.voicebold.dialer.app");
        assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // Polls for up to 100 rounds of 50 ms of real time (about 5 s). The main looper is drained
        // each round so that work posted to it can run.
        for (int n = 0; n < 100 && !splash.isFinishing(); n++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        StartActivity login = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        // All six login fields must be shown, which also requires their parents to be visible. The
        // failure message gives the field's entry name, its visibility and whether the login
        // screen is finishing.
        for (int id : new int[]{R.id.opTxt, R.id.username, R.id.password, R.id.dispName, R.id.autologin, R.id.showpassword}) {
            assertTrue(login.getResources().getResourceEntryName(id) + " " + login.findViewById(id).getVisibility() + " " + login.isFinishing(), login.findViewById(id).isShown());
        }
    }

    @Test
    public void splashScreenClosedEarlyOpensNothing() throws Exception {
        // The splash is destroyed right after setup. Even after 2.5 s and a drained looper,
        // nothing may have been started.
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        splash.pause().stop().destroy();
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void plainScreensOpen() throws Exception {
        // AfterCall only has to set up without throwing.
        Robolectric.buildActivity(AfterCall.class).setup();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("userName_preference", "alice").commit();
        SettingsPreferenceActivity settings = Robolectric.buildActivity(SettingsPreferenceActivity.class).setup().get();
        prefs.edit().putBoolean("echo", false).commit(); // a change refreshes the summaries
        // The settings screen holds its PreferenceFragment in android.R.id.content, so the
        // fragment is looked up by that id.
        android.preference.PreferenceFragment fragment = (android.preference.PreferenceFragment)
                settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("Optimization 1", fragment.findPreference("optimization").getSummary().toString());
        assertEquals("Select AcousticEchoCanceler", fragment.findPreference("echo").getSummary().toString());
        assertEquals("Enabled", fragment.findPreference("noise").getSummary().toString());
        aboutus about = Robolectric.buildActivity(aboutus.class).setup().get();
        // The about text has a line break between "Version" and "1.0".
        assertEquals("Version\n1.0", ((TextView) about.findViewById(R.id.about_view)).getText().toString());
    }
}
