/*
 * Transfers an amount from the signed-in subscriber to another account number. transactAcc checks
 * the inputs, shows a non-cancellable progress dialog and starts TransferTask. The task posts the
 * target account, the amount, and the username and password saved in shared preferences as a form
 * to AppConfig.apiBaseUrl plus subscriber/transferamount. The JSON reply is turned into a short
 * message and shown as a toast on the UI thread. After that, this screen finishes and MainActivity
 * opens.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import org.apache.http.HttpEntity;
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

public class Transaction extends Activity {
	EditText toAccountField;
	EditText amountField;
	Button transactButton;
	ProgressDialog progressDialog;
	SharedPreferences prefs;
	final Context context = this;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transaction);
		
		toAccountField = (EditText) findViewById(R.id.to_acc_no);
		transactButton = (Button) findViewById(R.id.transactButton);
		amountField = (EditText) findViewById(R.id.amt_transact);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);		
	}

	public void transactAcc(View v) {

		// Checks run in order and stop at the first failure with an alert: empty account, then
		// empty amount, then amount below 1.
		if (toAccountField.getText().toString().equals("")) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Info");
			builder.setMessage("Please enter Account Number !")
			.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			return;
		} else if (amountField.getText().toString().replace(".", "").equals("")){
			
			// Reached when the amount is empty or only dots; for example, "." or ".." becomes
			// empty once the dots are removed.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Info");
			builder.setMessage("Please enter Amount !")
			.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			return;
		} else if(Float.parseFloat(amountField.getText().toString()) < 1){
			// Reached for a parsed value below 1, such as 0.5. Exactly 1 passes.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Info");
			builder.setMessage("Please enter amount above 1 USD  !")
			.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			return;
		}else {
			
			// Not cancellable, so it stays up until onPostExecute dismisses it.
			progressDialog = new ProgressDialog(this,R.style.MyTheme);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Loading ...");
			progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
			progressDialog.show();
			// The account number is passed as a parameter, but doInBackground ignores it and
			// postTransfer reads both fields again.
			new TransferTask().execute(toAccountField.getText().toString());
			
			
		}
	}
	
	private final class TransferTask extends AsyncTask{
		
		/**
		 * Any exception from postTransfer, such as an IOException from the request, leaves the
		 * default "Transaction Failed!" as the result.
		 */
		private String runTransfer() {
			String message = "Transaction Failed!";
			try {
				message = postTransfer();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return message;
		}
		
		private String postTransfer() throws IOException {
			String result = "";
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			String toAcctNo = toAccountField.getText().toString();
			String transferAmount = amountField.getText().toString();

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					AppConfig.apiBaseUrl + "subscriber/transferamount");
			// subscriberId and userId both carry the saved username.
			nameValuePairs.add(new BasicNameValuePair("subscriberId", prefs.getString(AppConfig.userNamePrefKey, "")));
			nameValuePairs.add(new BasicNameValuePair("subscriberPwd", prefs.getString(AppConfig.passwordPrefKey, "")));
			nameValuePairs.add(new BasicNameValuePair("to", toAcctNo));
			nameValuePairs.add(new BasicNameValuePair("userId", prefs.getString(AppConfig.userNamePrefKey, "")));
			nameValuePairs.add(new BasicNameValuePair("amount", transferAmount));
		
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				result = EntityUtils.toString(entity);
				// A code of 200 passes the server message through. A few known messages are passed
				// on or reworded, with the master-pin case becoming "Invalid Account". Any other
				// reply, or JSON that fails to parse, becomes "Transaction Failed!".
				try {
					JSONObject jsonObj = new JSONObject(result);
					if (jsonObj.getInt("code") == 200) {
						result = jsonObj.getString("message");
					} else if (jsonObj.getString("message").equals(
							"INVALID USER")) {
						result = jsonObj.getString("message");
					} else if (jsonObj.getString("message").equals(
							"Insufficient Balance In Master Pin")) {
						result = jsonObj.getString("message");
					} else if (jsonObj.getString("message").equals(
							"Account Doesn't has MasterPin")) {
						result = "Invalid Account";
					} else if (jsonObj.getString("message").equals(
							"You are trying to transfer the amount  yourself")) {
						result = "You are trying to transfer the amount yourself";
					} else if (jsonObj.getString("message").equals(
							"Negative / 0 Value is  not allowed")) {
						result = jsonObj.getString("message");
					} else {
						result = "Transaction Failed!";
					}
				} catch (JSONException e) {
					e.printStackTrace();
					result = "Transaction Failed!";

				}
			
			return result;
		}

		
		@Override
		protected Object doInBackground(Object... params) {
			// Runs off the UI thread; its String result is handed to onPostExecute.
			return runTransfer();
		}
		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread. The cast holds because doInBackground only returns Strings.
			String result1 = (String)result;
			progressDialog.dismiss();
			Toast.makeText(getApplicationContext(), result1, Toast.LENGTH_LONG).show();
			// The screen finishes and MainActivity starts on every outcome, success or failure.
			finish();
			startActivity(new Intent(Transaction.this, MainActivity.class));
			
		}
		
	}
}
