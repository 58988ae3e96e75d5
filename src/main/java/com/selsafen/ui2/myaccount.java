/*
 * Read-only account screen. onCreate reads the username, password and balance from the default
 * SharedPreferences using AppConfig's keys and shows each after a label in its own TextView. A
 * value that was never stored shows as an empty string after its label.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.voicebold.dialer.app.R;

public class myaccount  extends Activity {

    final Context context = this;

    SharedPreferences preferences;
    String username;
    /**
     * These strings match AppConfig's keys, but onCreate reads through the AppConfig fields, not
     * these.
     */
    public static String userNamePrefKey = "userName_preference";
    public static String passwordPrefKey = "userName_password";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.myaccount);

        TextView userNameText = (TextView) findViewById(R.id.pin);
        TextView passwordText = (TextView) findViewById(R.id.password);
        TextView balanceText = (TextView) findViewById(R.id.balance);

        preferences = PreferenceManager
                .getDefaultSharedPreferences(this);

        username = preferences.getString(
                AppConfig.userNamePrefKey, "");

        // If setting one view fails, the lines already set stay, and the exception is swallowed.
        try
        {

            userNameText.setText("Username : "+ username );

            passwordText.setText("Password : "+ preferences.getString(AppConfig.passwordPrefKey, ""));
            balanceText.setText("Balance     : "+ preferences.getString(AppConfig.balanceKey, ""));

        }catch(Exception e)
        {
        }

    }
}
