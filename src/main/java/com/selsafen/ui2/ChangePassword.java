/*
 * Lets the user change the account password: transactAcc checks the three fields, asks for
 * confirmation, checks connectivity, and then starts ChangePasswordTask. The task posts the
 * subscriber id and the three passwords as a form, parses the JSON reply, and on success stores
 * the new password in the default shared preferences. onPostExecute dismisses the progress dialog
 * opened by the confirm handler, shows the server message or a failure text, and clears all three
 * fields.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.voicebold.dialer.app.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword extends Activity {

    /**
     * Created in the YES handler and dismissed in onPostExecute or when no network is found; it
     * stays null until the first confirmed attempt.
     */
    ProgressDialog progressDialog;

    // Access shared preferences
    SharedPreferences prefs;
    Button transactButton; // change password button
    // Context of this activity
    final Context self = this;

    /**
     * The background task reads these fields again when it builds the request, so it sends
     * whatever they hold at that moment, not a copy taken on the click.
     */
    EditText newPasswordField, confirmPasswordField, oldPasswordField;

    /**
     * Creates the change password activity
     * @param savedInstanceState The bundle data
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_changepassword);

        transactButton = (Button) findViewById(R.id.transactButton);// button

        newPasswordField = (EditText) findViewById(R.id.newpassword);
        confirmPasswordField = (EditText) findViewById(R.id.confpassword);
        oldPasswordField = (EditText) findViewById(R.id.oldpassword);

        // The default preferences supply the subscriber id that is sent with the request.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    // Shows an info dialog with the given message
    private void showInfo(String message) {
        // The dialog cannot be cancelled, and the OK listener is empty, so pressing OK only closes
        // it.
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setTitle("Info");
        alertbox.setMessage(message).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
        alertbox.create().show();
    }

    // Calls password change method
    /**
     * Invoked on a view's click event
     * @param arg View that has its click listener registered
     */
    public void transactAcc(View arg) {
        // The checks run in order and only the first failure is shown. All of them use trimmed
        // text, and the length rule looks at the confirm field and needs at least 8 characters, so
        // "  abcdefg  " trims to 7 and is rejected.
        if (oldPasswordField.getText().toString().trim().equals(""))
            showInfo("Please enter old Password !");
        else if (newPasswordField.getText().toString().trim().equals(""))
            showInfo("Please enter New Password !");
        else if (confirmPasswordField.getText().toString().trim().equals(""))
            showInfo("Please enter confirm Password !");
        else if (confirmPasswordField.getText().toString().trim().length() <= 7)
            showInfo("New password Must Be Above 7 Letters !");
        else if (!(confirmPasswordField.getText().toString().trim().equals(newPasswordField.getText().toString().trim())))
            showInfo("New password & confirm Password Did't Match !");
        else {
            // Only YES starts the work; NO has an empty listener and just lets the dialog close.
            AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
            alertbox.setTitle("Confirm");
            alertbox.setMessage("Are you sure?");
            alertbox.setPositiveButton("YES",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                    progressDialog = new ProgressDialog(ChangePassword.this, R.style.MyTheme);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("Loading ...");
                    progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                    progressDialog.show();
                    // Connectivity is read through MainActivity.instance, which must already be
                    // set. The request goes out only when an active network exists and reports
                    // both connected and available; otherwise the progress dialog closes and a
                    // toast appears.
                    ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetworkHandle = connectivityManager.getActiveNetworkInfo();
                    if (activeNetworkHandle != null && activeNetworkHandle.isConnected() && activeNetworkHandle.isAvailable()) {
                        // execute change password task
                        new ChangePasswordTask().execute(oldPasswordField.getText().toString());
                    } else {// Internet connection not available
                        progressDialog.dismiss();// stop progress dialog
                        Toast.makeText(ChangePassword.this, "Check your Internet Connection", Toast.LENGTH_LONG).show(); // prompt to user
                    }
                }
            });
            alertbox.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                }
            });
            alertbox.create().show();
        }
    }

    // Change password task
    final class ChangePasswordTask extends AsyncTask<String, Void, String> {

        // Background task
        @Override
        protected String doInBackground(String... sub) {
            // Any exception becomes "Transaction Failed!", which onPostExecute shows as a toast.
            String response = "";
            try {
                response = sendChangeRequest();
            } catch (Exception e) {
                e.printStackTrace();
                response = "Transaction Failed!";
            }
            return response;
        }

        // Handles result after change password
        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after doInBackground, with either the server message or
            // "Transaction Failed!" as the result. The fields are cleared whatever the outcome, so
            // a failed attempt must be typed again.
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
            newPasswordField.setText("");
            confirmPasswordField.setText("");
            oldPasswordField.setText("");
        }

        // Sends change password request
        private String sendChangeRequest() throws IOException {
            List<NameValuePair> postData = new ArrayList<NameValuePair>(2);
            String newPassword = newPasswordField.getText().toString().trim();
            String confirmPassword = confirmPasswordField.getText().toString().trim();
            String oldPassword = oldPasswordField.getText().toString().trim();
            HttpClient httpClient = new DefaultHttpClient();

            // The form is URL-encoded and posted to the subscriber/changepassword path under
            // AppConfig.apiBaseUrl.
            HttpPost request = new HttpPost(AppConfig.apiBaseUrl + "subscriber/changepassword");
            // The subscriber id falls back to an empty string when no user name is stored.
            postData.add(new BasicNameValuePair("subscriberId", prefs.getString(AppConfig.userNamePrefKey, "")));
            postData.add(new BasicNameValuePair("oldPassword", oldPassword));
            postData.add(new BasicNameValuePair("newPassword", newPassword));
            postData.add(new BasicNameValuePair("rePassword", confirmPassword));

            // execute change password request
            request.setEntity(new UrlEncodedFormEntity(postData));
            HttpResponse httpResponse = httpClient.execute(request);
            // Network failures throw IOException here, which doInBackground turns into
            // "Transaction Failed!".
            String responseData = EntityUtils.toString(httpResponse.getEntity());

            String modifiedResult = null;
            try {
                JSONObject jsons = new JSONObject(responseData);
                // Success means a status of "success" or a code of "200". getString throws when
                // status is missing, or when status is not success and code is missing, and either
                // case gives "Transaction Failed!". Both branches return the server's message.
                if (jsons.getString("status").equals("success") || jsons.getString("code").equals("200")) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ChangePassword.this).edit();
                    // The stored value is read again from the field and trimmed, so it matches
                    // what was sent.
                    editor.putString(AppConfig.passwordPrefKey, newPasswordField.getText().toString().trim());
                    editor.commit();
                    editor.apply();
                    modifiedResult = jsons.getString("message");
                } else
                    modifiedResult = jsons.getString("message");
            } catch (JSONException e) {
                // Bodies that are not JSON, and replies without a status or message, end up here.
                e.printStackTrace();
                modifiedResult = "Transaction Failed!";
            }

            return modifiedResult;
        }
    }

}
