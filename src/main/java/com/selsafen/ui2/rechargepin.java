/*
 * Recharges the subscriber's balance with a PIN. rechargepin, wired from the layout, rejects an
 * empty field with a dialog. Otherwise it shows a non-cancelable progress dialog and starts
 * RechargeTask. The task posts the stored credentials and the PIN, with spaces removed, to the
 * recharge endpoint and turns the JSON reply into a message. On the UI thread it then dismisses
 * the dialog and shows that message as a long toast.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.voicebold.dialer.app.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class rechargepin extends Activity {

  final Context context = this;
  EditText rechargepinText;
  SharedPreferences preferences;
  ProgressDialog progressDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_rechargepin);

    rechargepinText = ((EditText) findViewById(R.id.rechargepin));
    this.preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
  }

  public void rechargepin(View v) {
    // Only exactly empty text is refused here. Whitespace-only input passes, and after space
    // removal it is sent as an empty pin, e.g. "  " becomes "".
    if (this.rechargepinText.getText().toString().equals("")) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("Info");
      builder.setMessage("Please enter pin Number !").setCancelable(false)
          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
          });

      AlertDialog alertDialog = builder.create();
      alertDialog.show();
    } else {


      this.progressDialog = new ProgressDialog(this, R.style.MyTheme);
      this.progressDialog.setCancelable(false);
      this.progressDialog
          .setProgressStyle(android.R.style.Widget_ProgressBar_Small);
      this.progressDialog.show();

      new RechargeTask().execute(this.rechargepinText.getText().toString());
    }
  }

  private final class RechargeTask extends AsyncTask {

    private RechargeTask() {}

    /**
     * Any exception from requestRecharge becomes "", so the task still completes and the toast
     * shows empty text.
     */
    private String runRechargeSafely() {
      String rechargeMessage = "";
      try {
        rechargeMessage = requestRecharge();
      } catch (Exception e) {
        e.printStackTrace();
      }
      return rechargeMessage;
    }

   /**
    * Returns the server's "message" when the reply's code is 200. A reply that fails JSON parsing,
    * or a protocol or IO error, falls through to the final "Recharge Failed!".
    */
   private String requestRecharge() {

     String url_rest = AppConfig.apiBaseUrl+"subscriber/rechargepin";
     List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

     // Spaces are stripped, so "1234 5678" is sent as "12345678".
     String pin = rechargepinText.getText().toString().replace(" ", "");

     try {
       HttpClient httpclient = new DefaultHttpClient();
       HttpPost post = new HttpPost(url_rest);

       nameValuePairs.add(new BasicNameValuePair("subscriberId", preferences.getString(AppConfig.userNamePrefKey, "")));
       nameValuePairs.add(new BasicNameValuePair("subscriberPwd", preferences.getString(AppConfig.passwordPrefKey, "")));
       nameValuePairs.add(new BasicNameValuePair("pin", pin));

       post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

       HttpResponse response = httpclient.execute(post);
       HttpEntity responseEntity = response.getEntity();
       String responseStr = EntityUtils.toString(responseEntity);

       JSONObject jsonResp;
       try {
         jsonResp = new JSONObject(responseStr);

         if (jsonResp.getInt("code")==200) {

           return jsonResp.getString("message");

         } else if(jsonResp.getInt("code")!=200){

           return jsonResp.getString("Recharge Failed");

         }
       } catch (JSONException e) {
         e.printStackTrace();
       }
     } catch (ClientProtocolException e) {

     } catch (IOException e) {
     } return "Recharge Failed!";
   }

    @Override
    protected final Object doInBackground(Object[] params) {
      return runRechargeSafely();
    }

    @Override
    protected void onPostExecute(Object result) {
      String response = (String) result;
      // onPostExecute runs on the UI thread, so the dialog and the toast are touched here rather
      // than in doInBackground.
      progressDialog.dismiss();
      Toast.makeText(getApplicationContext(),response, Toast.LENGTH_LONG).show();
    }
  }
}
