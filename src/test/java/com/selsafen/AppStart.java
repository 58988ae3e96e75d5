/*
 * Drives the real app through its start-up path and saves what each screen draws; it asserts
 * nothing. The single test builds the launcher activity and waits on follow for each screen the
 * app asks for. Every screen it reaches goes to show, which numbers it and writes one PNG for it.
 * System properties decide how far the run goes: without login it stops at the login screen, and
 * without dial it stops once the dialer's status has left Offline.
 */
package com.selsafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SplashScreen;
import com.selsafen.ui2.StartActivity;
import com.voicebold.dialer.app.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric, its Android host, against the stand-ins on loopback.
 * It launches the manifest's launcher activity, follows the screens the app opens, prints each
 * one and saves a PNG of it under target/screens/. -Dlogin=code/user/password fills the login
 * screen and presses its button; -Ddial=number then dials it and hangs up. The screen is a common
 * phone's, 360 x 640 dp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart extends Host {
    /**
     * Counts the screens saved so far and prefixes each file name with that count, so
     * 1-SplashScreen.png sorts before 2-StartActivity.png and a screen shown twice gets two files.
     */
    int shown = 0;

    void show(Activity activity, String detail) throws Exception {
        shown++;
        String name = activity.getClass().getSimpleName();
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, which a window not yet laid out
        // would give, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + shown + "-" + name + ".png");
        // FileOutputStream does not create missing directories, so target/screens is made first;
        // mkdirs just returns false when it already exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + name + (detail.isEmpty() ? "" : " (" + detail + ")") + " -> " + file);
    }

    @Test
    public void start() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        show(splash, "");
        // startServices runs once the login screen has been asked for, so the services that the
        // splash and login screens started are created before anyone logs in.
        StartActivity login = follow(StartActivity.class);
        startServices();
        show(login, "");
        String credentials = System.getProperty("login");
        if (credentials == null) {
            return;
        }
        // Splits the value on each slash, e.g. 4455/alice/secret123 gives code, user and password;
        // fewer than three parts throw, and with a slash inside the password only the part before
        // it is typed.
        String[] fields = credentials.split("/");
        type(login, R.id.opTxt, fields[0]);
        type(login, R.id.username, fields[1]);
        type(login, R.id.password, fields[2]);
        show(login, "filled in");
        click(login, R.id.opButton);
        MainActivity main = follow(MainActivity.class);
        // Waits for the status line to read anything but Offline; the sleep and a second looper
        // pass let later updates land before the screenshot.
        await(() -> status(main) != null && !"Offline".equals(status(main)));
        Thread.sleep(500);
        await(() -> true);
        show(main, status(main));
        String number = System.getProperty("dial");
        if (number == null) {
            return;
        }
        type(main, R.id.dailedNumber, number);
        click(main, R.id.phone_dial);
        await(() -> "Connected".equals(status(main)) || main.findViewById(R.id.phone_dial) != null);
        show(main, status(main));
        Thread.sleep(2000);
        // Hangs up from the app side after two seconds of call, then waits for the dial button to
        // be back in the layout.
        main.onCallEnd(null);
        await(() -> main.findViewById(R.id.phone_dial) != null);
        show(main, "call ended");
    }
}
