/*
 * Shows the subscriber's payment history for the last ten days. onCreate reads stored preferences,
 * shows a blocking progress dialog and works out the date window. A worker thread then posts the
 * stored credentials and both dates to the payment history endpoint and parses the "records" array
 * into RechargeRecord objects. It hands those records to the list adapter on the UI thread. A
 * network-type value other than "nexgeold", or any failure during the request, leads to
 * showNoRecordFound, whose OK button closes the activity.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.voicebold.dialer.app.R;
import com.selsafen.ui2.adapter.RechargeHistoryAdapter;
import com.selsafen.ui2.model.RechargeRecord;
import com.selsafen.utils.HttpUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The list is static, so every instance shares it; each load fills a new list, and the adapter is
 * given that list.
 */
public class RechargeHistoryctivity extends Activity {

	static ArrayList<RechargeRecord> records = new ArrayList<RechargeRecord>();
	ListView listView;
	String mask = "****************";
	ProgressDialog progressDialog = null;
	String logoName = null;
	String userHost = null;
	ImageButton backButton = null;
	ImageButton homeButton = null;
	TextView titleView = null;
	
	
	SharedPreferences prefs=null;

	/**
	 * Posts the alert through runOnUiThread, so the worker thread may call it too; the progress
	 * dialog is cancelled straight away, not when the alert is dismissed, and because the alert is
	 * not cancelable only OK, which ends the activity, closes it.
	 */
	public final void showNoRecordFound(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(RechargeHistoryctivity.this);
				
                builder.setTitle("Info");
				builder.setMessage("No Record Found !");
				builder.setCancelable(false);
				builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				
				
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
		// Needs progressDialog to be set already, which onCreate does before either caller can
		// reach this.
		progressDialog.cancel();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview);
		listView = (ListView) findViewById(R.id.list_view);
		Button logo = (Button)findViewById(R.id.logo1);
		
		prefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		userHost = prefs.getString(AppConfig.userHostKey, "");
		// With a null default the logo button keeps its layout text unless a header text has been
		// stored.
		logoName = prefs.getString(AppConfig.headerTextKey, null);
		if (logoName!=null) {
			logo.setText(logoName);
		}
		
		
		
		// The dialog is not cancelable, so it stays up until the success path or showNoRecordFound
		// cancels it.
		progressDialog = new ProgressDialog(this,R.style.MyTheme);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Loading ...");
		progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
		progressDialog.show();

		// toDate is the current time in the format sent to the server; it is parsed back below, so
		// the calendar works at whole-second precision.
		final String toDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar c = Calendar.getInstance();
		try {
			//Setting the date to the given date
			c.setTime(sdf.parse(toDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		//Go back 10 days
		c.add(Calendar.DAY_OF_MONTH, - 10);  

		// Calendar.add rolls across month ends: a toDate on day 5 of a month gives a fromDate in
		// the previous month, with the same time of day.
		final String fromDate = sdf.format(c.getTime());
		
		
		// The key and its default are the same string, so when nothing is stored the request is
		// made; any other stored value goes straight to the no-records dialog.
		String networkType = prefs.getString("nexgeold", "nexgeold");
		if(networkType.equals("nexgeold")){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The static list and the local both point to this fresh list, and the adapter
				// below is given the local.
				final ArrayList<RechargeRecord> loaded = records = new ArrayList<RechargeRecord>();
				

				
				// The 2 is only an initial capacity; four pairs are added.
				List < NameValuePair > nameValuePairs = new ArrayList < NameValuePair > (2);
				nameValuePairs.add(new BasicNameValuePair("subscriberId", prefs.getString(AppConfig.userNamePrefKey, "")));
				nameValuePairs.add(new BasicNameValuePair("subscriberPwd", prefs.getString(AppConfig.passwordPrefKey, "")));
				nameValuePairs.add(new BasicNameValuePair("fromdate", fromDate));
				nameValuePairs.add(new BasicNameValuePair("todate", toDate));

				try {
					// A missing "records" array or a missing field in any record throws, and the
					// catch below drops the whole load, not just that record.
					String response = HttpUtils.post(AppConfig.apiBaseUrl+"subscriber/paymenthistory",nameValuePairs);
					JSONObject rootObj = new JSONObject(response);
					JSONArray array = rootObj.getJSONArray("records");
					for (int i = 0; i < array.length(); i++) {
						RechargeRecord rechargeRecord = new RechargeRecord();
						JSONObject obj = array.getJSONObject(i);
						rechargeRecord.balanceBefore = obj.getString("Balance-Before-Payment");
						rechargeRecord.dateTime = obj.getString("Fund-added-Time");
						rechargeRecord.amount = obj.getString("Amount-Added");
						rechargeRecord.paymentType = obj.getString("Payment-Type");
						loaded.add(rechargeRecord);
					}
					// An empty records array still reaches this point, so the list is shown empty
					// rather than with the no-records dialog.
					progressDialog.cancel();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listView.setDivider(new ColorDrawable(getApplicationContext().getResources().getColor(R.color.barLightColor)));
							listView.setDividerHeight(1);
							RechargeHistoryAdapter rechargeHistoryAdapter = new RechargeHistoryAdapter(RechargeHistoryctivity.this, loaded);
							listView.setAdapter(rechargeHistoryAdapter);
							listView.setCacheColorHint(Color.rgb(36, 33, 32));
						}
					});
				} catch (Exception e) {
					// Network, HTTP and JSON errors all end here with the same message.
					showNoRecordFound();
				}
			}
		}).start();

		}
		else{
			showNoRecordFound();
		}
	}
}
