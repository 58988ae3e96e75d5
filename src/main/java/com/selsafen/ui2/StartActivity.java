/*
 * Signs the user in by collecting an operator code, username, password and display name, saving
 * them to shared preferences and handing the full code to SipEngine.sendOpcode. The outcome
 * arrives through the three CallEventListener callbacks, which reach the UI through the static
 * instance. Failure and timeout just dismiss the progress dialog and show a toast.
 * onOpcodeResponse records the code in the local opcode table, stores server, outbound, header,
 * footer, balance URL and server list preferences, and opens MainActivity. onCreate must run
 * first, since it sets instance and appContext, starts the SipEngine service and reads manifest
 * metadata that can fix the code in advance.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.voicebold.dialer.app.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.sip.SipEngine;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zoolu.b.f.e;

public class StartActivity  extends Activity implements CallEventListener
{
	
	
	SharedPreferences prefs = null;
	String savedHost = null;
	boolean autoLogin = false;
	private CheckBox autoLoginBox = null;
	Button opButton;
	EditText opText;
	EditText dispNameField;
	/**
	 * Operator code taken from the manifest "op" entry when "platinum" is "true". When set, it
	 * hides opText and replaces the typed code in submit. It is separate from the static opcode
	 * field.
	 */
	String opCode = null;
	ProgressDialog progressDialog;
	
	/**
	 * Set in onCreate. The callbacks reach the UI and progressDialog through it, so they depend on
	 * onCreate having run.
	 */
	public static StartActivity instance = null;
	public static Context appContext;
	private CheckBox showPasswordBox = null;
	EditText usernameField;
	EditText passwordField;
		
	Handler handler;
	Runnable pendingTask;
	
	
	/**
	 * Raw JSON text, kept only when isValidJson accepts it, and read back in the UI step of
	 * onOpcodeResponse.
	 */
	public static String ptimeJson = null;
	public static String fetchIpJson = null;
	
	/**
	 * Full code with AppConfig.operatorCode in front, as built in submit or restored from
	 * preferences in onCreate.
	 */
	public static String opcode = null;
	public static String userName = null;
	public static String password = null;
	public static String displayName = null;
	CallLogHelper dbHelper;

	ApplicationInfo appInfo;
	String brand = null ;
	String opValue ;
	/**
	 * Returns true for text that parses as a JSON object or, failing that, as a JSON array, and
	 * false otherwise. For example ["a"] fails as an object but passes as an array.
	 */
	public static boolean isValidJson(String json) {
		try {
			new JSONObject(json);
		} catch (JSONException ex) {
			try {
				new JSONArray(json);
			} catch (JSONException ex1) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public final void onOpcodeFailure() {
		// Toast and dialog calls are posted to the UI thread because the callback need not arrive
		// on it.
		instance.runOnUiThread(new Runnable() {
			public final void run() {
				if(instance.progressDialog !=null){
			        StartActivity.instance.runOnUiThread(new Runnable() {
				      public void run() {
				    	  instance.progressDialog.dismiss();
				    	  }
			        });
					}
				Toast.makeText(appContext, "Invalid opcode!", Toast.LENGTH_SHORT).show();
			}
		});
	
	}
	
	@Override
	public final void onOpcodeResponse(final e callResponse) {

		// The database check and insert run on the caller's thread, before anything is posted to
		// the UI.
		final CallLogHelper dbHelp = new CallLogHelper(instance);
		String outboundAddress;
		
		final String opCode= opcode;
		final String userName1=userName;
		final long time = System.currentTimeMillis();
		
		// Looks for an existing row for this code and user. Single quotes are doubled, so a'b
		// becomes a''b inside the SQL literal.
		dbHelp.sql = "select * from opcode where opcode=\'"+ String.valueOf(opCode).replace("'", "''") +"\' and userName=\'"+String.valueOf(userName1).replace("'", "''")+"\'";
		dbHelp.open();
		Cursor result = dbHelp.runQuery(dbHelp.sql);
		int count = result.getCount();
		result.close();
		// Only the first response for a code and user pair adds a row, marked serverSent pending
		// with the current time in milliseconds. Later responses leave that row unchanged.
		if (count==0)
		{
		ContentValues opcValues = new ContentValues();
		opcValues.put("opcode",opCode);
		opcValues.put("userName",userName1);
		opcValues.put("serverSent", "pending");
		opcValues.put("time", time);
		
		dbHelp.open();
		dbHelp.insertRow("opcode", opcValues);
		dbHelp.database.close();
		}
		outboundAddress = callResponse.e("out").e();
		String sipServer = callResponse.e("si").e();
		
		String header = callResponse.e("hd").e();
		String footer = callResponse.e("ft").e();
		String ptimeresult=null;
		// Both JSON fields are static and are only overwritten when the new text is valid. A
		// response that lacks them, or carries bad JSON, leaves the earlier values in use.
		if (callResponse.d("fetchip")){
			if(isValidJson(callResponse.e("fetchip").e())){
				fetchIpJson=callResponse.e("fetchip").e();
			}
			
		}
		if (callResponse.d("ptime")){
			ptimeresult = callResponse.e("ptime").e();
			if(isValidJson(ptimeresult)){
				ptimeJson = callResponse.e("ptime").e();
			}
		}
		// Save them all to shared preferences

		instance.runOnUiThread(new Runnable() {
			public final void run() {

				try {
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(instance);
					SharedPreferences.Editor editor = prefs.edit();
					if (ptimeJson!= null) {
						JSONObject ptimeJsonObject = new JSONObject(ptimeJson);
						// A missing, null or blank burl stores the literal text "null" rather than
						// removing the key, so readers must compare against that text.
						if(ptimeJsonObject.has("burl") && !ptimeJsonObject.isNull("burl") && !(ptimeJsonObject.getString("burl").trim().equals(""))){
							editor.putString(AppConfig.balanceUrlPrefKey,ptimeJsonObject.getString("burl").trim());
						}
						else {
							editor.putString(AppConfig.balanceUrlPrefKey,"null");
						}
						
					}
					if(fetchIpJson != null){
				
							// The server list is rebuilt from the array. Entry i is saved as
							// Status_i, and array_size ends as the entry count; three entries give
							// Status_0 to Status_2 and array_size 3.
							AppConfig.sipServers.clear();
							JSONArray fetchIpArray = new JSONArray(fetchIpJson);
							for (int i = 0; i < fetchIpArray.length(); i++) {
								AppConfig.sipServers.add(fetchIpArray.getString(i));
								editor.putInt("array_size", AppConfig.sipServers.size());
								String KEY_STATUS = "Status_"+i ;
								editor.remove(KEY_STATUS);
								editor.putString(KEY_STATUS,AppConfig.sipServers.get(i));
								editor.commit();
								editor.apply();
							}
						
					}
					
					// A value such as h:5060 is split into host h and port 5060. Without a colon
					// only the host is written, and any earlier port preference stays.
					if(sipServer.indexOf(":")!= -1){
						try {
							editor.putString(AppConfig.portPrefKey,sipServer.split(":")[1]);
							editor.putString(AppConfig.userHostKey,sipServer.split(":")[0]);
						}catch (Exception e) {
								}
					}
					else{
					
						editor.putString(AppConfig.userHostKey,sipServer);
					}
					// Same split as above, but host and port go to the outbound keys.
					if(outboundAddress.indexOf(":")!= -1) 
					{
						try {
							editor.putString(AppConfig.outboundHostPrefKey,outboundAddress.split(":")[0]);
							editor.putString(AppConfig.outboundPortPrefKey,outboundAddress.split(":")[1]);
							
						}catch (Exception e) {
							
								}
					}
					else{
					
							editor.putString(AppConfig.outboundHostPrefKey,outboundAddress);
					}
					editor.putString(AppConfig.footerTextKey,footer);
					editor.putString(AppConfig.headerTextKey,header);
					// Credentials are written from the static fields set in submit, not from the
					// text fields.
					editor.putString(AppConfig.opcodePrefKey,opcode);
					editor.putString(AppConfig.userNamePrefKey,userName);
					editor.putString(AppConfig.passwordPrefKey,password);
					editor.commit();
					editor.apply();
					
					
					// Take us to main activity

					if(sipServer!=null){
						Intent mainActivityIntent = new Intent(instance,MainActivity.class);
						instance.startActivity(mainActivityIntent);
					
					}
					if(instance.progressDialog !=null){
				        StartActivity.instance.runOnUiThread(new Runnable() {
					      public void run() {
					    	  instance.progressDialog.dismiss();
					    	  }
				        });
						}

				} catch (Exception e) {
					if(instance.progressDialog !=null){
				        StartActivity.instance.runOnUiThread(new Runnable() {
					      public void run() {
					    	  instance.progressDialog.dismiss();
					    	  }
				        });
						}
						e.printStackTrace();

				}
			}
		});
	}



	@Override
	public final void onOpcodeTimeout() {
		instance.runOnUiThread(new Runnable() {
			public final void run() {
				// Same handling as onOpcodeFailure, with a timeout message.
				if(instance.progressDialog !=null){
			        StartActivity.instance.runOnUiThread(new Runnable() {
				      public void run() {
				    	  instance.progressDialog.dismiss();
				    	  }
			        });	
					}
				Toast.makeText(appContext, "Connection Timeout!", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startactivity);

		// Turns off StrictMode checks for this thread, so disk and network calls on the main
		// thread are not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		AppConfig.callIntent = new Intent(this,SipEngine.class);
		startService(AppConfig.callIntent);

		// Set the various fields so our other activities can pick up the slack
		appContext = getApplicationContext();
		// Published here so that callbacks, which use instance rather than this, can reach this
		// activity.
		instance = this;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		savedHost = prefs.getString(AppConfig.userHostKey, null);
		opcode = prefs.getString(AppConfig.opcodePrefKey, null);
		showPasswordBox = (CheckBox)findViewById(R.id.showpassword);
		
		
		usernameField = (EditText) findViewById(R.id.username);
		passwordField = (EditText) findViewById(R.id.password);
		autoLoginBox = (CheckBox) findViewById(R.id.autologin);
		opButton = (Button) findViewById(R.id.opButton);
		opText = (EditText) findViewById(R.id.opTxt);
		dispNameField = (EditText) findViewById(R.id.dispName);
		
		
		AppConfig.volBoosterEnabled = prefs.getBoolean(AppConfig.volBoosterKey, false);
		AppConfig.spkBoosterEnabled = prefs.getBoolean(AppConfig.spkBoosterKey,false);
		// Gains are stored as strings and mapped to 1 + value/1000. The default "100" gives 1.1,
		// and "0" gives 1.0.
		AppConfig.micGain = Double.parseDouble(prefs.getString(AppConfig.micVolumeKey, "100"));
		AppConfig.micGain = 1+(AppConfig.micGain/1000);
		AppConfig.spkGain = Double.parseDouble(prefs.getString(AppConfig.spkVolumeKey, "100"));
		AppConfig.spkGain = 1+(AppConfig.spkGain/1000);
		
		
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		autoLogin = prefs.getBoolean(AppConfig.autoLoginKey, false);
		
		userName = prefs.getString(AppConfig.userNamePrefKey,"");
		password = prefs.getString(AppConfig.passwordPrefKey,"");
		displayName = prefs.getString(AppConfig.displayNamePrefKey,"");
		
		dbHelper = new CallLogHelper(this);
		// Listener for auto login box
		autoLoginBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			// Saves the auto-login choice as soon as the box changes, separately from what submit
			// saves.
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StartActivity.this);
				SharedPreferences.Editor editor = prefs.edit();
				if ( isChecked ) {
					editor.putBoolean(AppConfig.autoLoginKey, true);
					editor.commit();
					editor.apply();
				}
				else {
					editor.putBoolean(AppConfig.autoLoginKey, false);
					editor.commit();
					editor.apply();
				}
			}
		});

        // Switch the app locale to "us"
        Context mContext = getApplicationContext();
        // Forces both the default locale and the app resources to the "us" locale.
        Locale locale = new Locale("us");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        mContext.getResources().updateConfiguration(config,mContext.getResources().getDisplayMetrics());
		
		showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
			
			// Checked sets only the password variation flag, with no text class. Unchecked
			// restores the text class plus the password variation.
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if ( isChecked ) {
					passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
					
					
				}
				else {
					passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					
				}
			}
		});
		try {
			// Reads build metadata from the manifest: bgColor, platinum, brand, settings and op.
			appInfo = getApplicationContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
		 String brandcolor = appInfo.metaData.get("bgColor").toString();
			
			String  planCode = appInfo.metaData.get("platinum").toString().trim();
			brand = appInfo.metaData.getString("brand").toString();
		 
			String  leadCode = appInfo.metaData.get("settings").toString().trim();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			// Only the exact text "true" turns the plan on; any other value stores false.
			if(planCode.equals("true")){
				opCode = appInfo.metaData.get("op").toString();
				editor.putBoolean(AppConfig.planName, true);
				editor.commit();
				editor.apply();
			}
			else{
				editor.putBoolean(AppConfig.planName, false);
				editor.commit();
				editor.apply();
			}

			// A bgColor of the text "null" is stored as a null preference.
			if (!(brandcolor == null || brandcolor.equals("null"))) {
				
				editor.putString(AppConfig.bgColorKey,brandcolor);
				editor.commit();
				editor.apply();
			} else {
				
				editor.putString(AppConfig.bgColorKey,null);
				editor.commit();
				editor.apply();
			}
			
			
			if(opCode != null){
				opText.setVisibility(View.GONE);
			}
			
			// As with platinum, only the exact text "true" stores true for settingsKey.
			if(leadCode.equals("true"))
			{
				editor.putBoolean(AppConfig.settingsKey, true);
				editor.commit();
				editor.apply();
			}
			else
			{
				editor.putBoolean(AppConfig.settingsKey, false);
				editor.commit();
				editor.apply();
			}
			
			
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		
			
		}
		// With auto-login on and a code saved by an earlier submit, the form is skipped and this
		// activity finishes.
		if(autoLogin && opcode != null)
		{
			Intent mainActivityIntent = new Intent(this,MainActivity.class);
			startActivity(mainActivityIntent);
			finish();
		}
	
		if(opcode != null){	
			dispNameField.setText(displayName);
			// Drops the first three characters of the saved code before showing it. submit puts
			// AppConfig.operatorCode back in front of the field's text.
			opText.setText(opcode.substring(3, opcode.length()));
			usernameField.setText(userName);
			passwordField.setText(password);
			
		}
		
		
		
	}

	
	@Override
	public void onDestroy() {
		// Closes the database held by dbHelper and dismisses any open dialog, so neither outlives
		// the activity.
		dbHelper.database.close();
		if(progressDialog !=null){progressDialog.dismiss();}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		if(handler!=null){handler.removeCallbacks(pendingTask);}
		super.onPause();
	}
	

        protected void onResume() {
        	super.onResume();

    	}
	
	public void submit(View v)
	{
		
		
		
		// A code fixed by manifest metadata takes priority over the text field.
		opValue ="";
		if(opCode != null){
			opValue =  opCode ;
		}else{
			opValue = opText.getText().toString();
		}
		
		// Only username and password are required. An empty code or display name still goes
		// through.
		if(usernameField.getText().toString().equals("") || passwordField.getText().toString().equals(""))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Info");
			builder.setMessage("Please enter credentials !")
			.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			return;
			
		}
		// The stored and sent code is AppConfig.operatorCode followed by the chosen value; for
		// example, prefix P and input 42 give P42.
		opValue = AppConfig.operatorCode+opValue;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);			
			SharedPreferences.Editor editor = prefs.edit();
			if(AppConfig.debugLogging)
			System.out.println("+++++++++++++++++++++++>>  "+opValue.toString());
			// Preferences are saved before the network check, so they persist even when no
			// connection is available.
			editor.putString(AppConfig.opcodePrefKey,opValue);
			editor.putString(AppConfig.displayNamePrefKey,dispNameField.getText().toString());
			
			editor.putString(AppConfig.userNamePrefKey, usernameField.getText().toString());
			editor.putString(AppConfig.passwordPrefKey, passwordField.getText().toString());
			if(autoLoginBox.isChecked())
				editor.putBoolean(AppConfig.autoLoginKey, true);
			else
				editor.putBoolean(AppConfig.autoLoginKey, false);
			editor.commit();
			editor.apply();
			// Stays up until one of the three callbacks, or onDestroy, dismisses it.
			progressDialog = new ProgressDialog(this);
	        progressDialog.setMessage("Please wait loading...");
	        progressDialog.show();
	        opcode = opValue;
	        userName = usernameField.getText().toString();
			password = passwordField.getText().toString();
			displayName = dispNameField.getText().toString();
			
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
			
			 // The code is sent only on a connected and available network. Otherwise the dialog
			 // closes at once and a toast is shown.
			 if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
				 AppConfig.fetchOpcodeKey=opcode;
				 SipEngine.getInstance().sendOpcode(opcode);
			 } else {
				// Unable to send opcode as we don't have internet connection
				 progressDialog.dismiss();
				 Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
				 return ;
			 }
	}

}
