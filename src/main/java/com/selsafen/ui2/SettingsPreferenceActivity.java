/*
 * Holds preference key names, the shared media engine and a status-text table, and hosts the
 * settings screen. loadAccount first writes default ports for empty entries, then builds an
 * AccountInfo from the stored values. getStatusText looks up display text for numeric status codes
 * in a table filled once by the static initializer. The activity swaps its content for
 * SettingsFragment, which loads the preference XML and keeps the optimization summary in step with
 * its value. While the fragment is between onResume and onPause, every preference change refreshes
 * the checkbox states and summaries.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.voicebold.dialer.app.R;
import com.selsafen.account.AccountInfo;
import com.selsafen.sip.media.AudioRouter;

public class SettingsPreferenceActivity extends PreferenceActivity {
	
	/**
	 * Set to the most recently created settings activity in onCreate.
	 */
	static Activity activityInstance;
	
	public static String echoKey = "echo";
	public static String noiseKey = "noise";
	public static String gainKey = "gaint";
	
	public static String userNameKey="userName_preference";
	public static String passwordKey="userName_password";
	public static String portKey="userName_port";
	
	/**
	 * Several codes share a text, for example 2008 and 6002 both map to "Connected".
	 */
	private static SparseArray<String> statusMessages = new SparseArray<String>();
	/**
	 * Created when the class loads; getMediaEngine only creates a new one if this has been set to
	 * null.
	 */
	private static AudioRouter mediaEngine = new AudioRouter();
	public static String broadcastAction = "com.vays.broadcast.sipengine";
	
	public static String outboundHostKey="outbound_host";
	public static String opcodeKey = "opcode";
	public static String displayNameKey = "display_name";
	public static String realmKey = "realm";
	public static String outboundPortKey="outbound_port";
	public static String autoLoginKey="user_autologin";
	static String optimizationKey="optimization";
	
	public static String userHostKey = "user_host";
	
	/**
	 * Reads from the default shared preferences, so the values stored by the settings screen are
	 * the ones used.
	 */
	public static AccountInfo loadAccount(Context context)
	{
		AccountInfo acInfo=new AccountInfo();
		
	     SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	     
	     // An empty port is set to 5060 and an empty outbound port to 345; a port that has a value
	     // keeps it.
	     if("".equals(settings.getString(outboundPortKey,"")) || "".equals(settings.getString(portKey,"")))
	     {
	    	 SharedPreferences.Editor prefsPrivateEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
	 		 // Each port is filled only when it is empty: a stored port of "5070" with an empty
	 		 // outbound port leaves 5070 in place and writes only "345".
	 		 if("".equals(settings.getString(portKey,"")))
	 			 prefsPrivateEditor.putString(portKey, "5060");
	 		 if("".equals(settings.getString(outboundPortKey,"")))
	 			 prefsPrivateEditor.putString(outboundPortKey, "345");
	 		 prefsPrivateEditor.commit();
			 prefsPrivateEditor.apply();
	     }
	     
	     acInfo.username=settings.getString(userNameKey,"");
		 acInfo.password=settings.getString(passwordKey,"");
		 acInfo.domain=settings.getString(userHostKey,"");
		 acInfo.displayName=settings.getString(displayNameKey,"");
		 // The stored text must be numeric; a non-numeric port makes parseInt throw
		 // NumberFormatException out of loadAccount.
		 acInfo.port=Integer.parseInt(settings.getString(portKey,"5060"));		 
		 acInfo.outboundHost=settings.getString(outboundHostKey,"");
		 acInfo.outboundPort=Integer.parseInt(settings.getString(outboundPortKey,"345")); 
		 acInfo.opcode=settings.getString(opcodeKey,"");
		 acInfo.realm=settings.getString(realmKey,"");
		 
		 // The account is marked enabled whatever is stored.
		 acInfo.enabled=true;
		return acInfo;
	}
	
	
	public static AudioRouter getMediaEngine() {
		if(mediaEngine==null)
		{
			mediaEngine = new AudioRouter();
		}
		return mediaEngine;
	}

	static {
		statusMessages.put(1000, "Registered");
		statusMessages.put(1001, "Offline");
		statusMessages.put(2008, "Connected");
		statusMessages.put(2007, "Refused");
		statusMessages.put(2009, "Ringing");
		statusMessages.put(2004, "Bye");
		statusMessages.put(2002, "Disconnected");
		statusMessages.put(2006, "Timeout");
		statusMessages.put(6004, "Timeout");
		statusMessages.put(6002, "Connected");
		statusMessages.put(402, "Low Balance");
		statusMessages.put(404, "Not Found");
		statusMessages.put(2010, "Trying...");
		statusMessages.put(2011, "Incoming call...");
		statusMessages.put(2003, "Call terminated...");
		statusMessages.put(2012, "Ringing...");
		statusMessages.put(403, "Password Wrong");
	}
	 /**
	  * Codes missing from the table, such as 500, return null.
	  */
	 public static String getStatusText(int statusCode) {
		 return statusMessages.get(statusCode);
	 }
	
	
	
	 public static final class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener 
	 {
		 
		 private void updateSummaries(SharedPreferences prefs) 
		 {
		        // findPreference needs the fragment attached to its activity, so a change that
		        // arrives while it is detached is skipped.
		        if (!isAdded()) 
		        return;    
		        
		      ListPreference optimizationPreference=(ListPreference)findPreference(optimizationKey);
		      // A null value is set to "2" and shown as entries[1]; otherwise the value is taken
		      // as a 1-based index into the entries, so value "3" shows entries[2].
		      if(optimizationPreference.getValue()==null)
		      {
		    	 optimizationPreference.setValue("2");
		    	 optimizationPreference.setSummary(optimizationPreference.getEntries()[1]);
		      }
		      else
		      {
		    	 optimizationPreference.setSummary(optimizationPreference.getEntries()[Integer.parseInt(optimizationPreference.getValue())-1]);
		      }
		      
		      
		      CheckBoxPreference echoPreference=(CheckBoxPreference) findPreference(echoKey);
		      CheckBoxPreference noisePreference=(CheckBoxPreference) findPreference(noiseKey);
		      CheckBoxPreference gainPreference=(CheckBoxPreference) findPreference(gainKey);
		      
		      
		      // The default is true, so a checkbox with no stored value is shown checked with
		      // summary "Enabled".
		      if(prefs.getBoolean(echoKey, true))
		      {
		    	  echoPreference.setChecked(true);
		    	  echoPreference.setSummary("Enabled");
		      }
		      else
		      {
		    	  echoPreference.setChecked(false);
		    	  echoPreference.setSummary("Select AcousticEchoCanceler");
		      }
		      
		      if(prefs.getBoolean(noiseKey, true))
		      {
		    	  noisePreference.setChecked(true);
		    	  noisePreference.setSummary("Enabled");
		      }
		      else
		      {
		    	  noisePreference.setChecked(false);
		    	  noisePreference.setSummary("Select Noise Suppressor");
		      }
		      
		      if(prefs.getBoolean(gainKey, true))
		      {
		    	  gainPreference.setChecked(true);
		    	  gainPreference.setSummary("Enabled");
		      }
		      else
		      {
		    	  gainPreference.setChecked(false);
		    	  gainPreference.setSummary("Select AutomaticGainControl");
		      }
		      
		 }
		 @Override
		 public final void onCreate(Bundle savedInstanceState) 
		 {
			 super.onCreate(savedInstanceState);
			 addPreferencesFromResource(R.xml.setting_preference);
			 
			 /*Optimization Code*/
			 ListPreference optimizationPreference=(ListPreference)findPreference(optimizationKey);
			 
			 // Finds the chosen value among entryValues and shows the entry at the same index; if
			 // none matches, index stays 0 and the first entry is shown, and returning true lets
			 // the new value be saved.
			 optimizationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
			 {
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) 
				{
					ListPreference listPreference=(ListPreference)preference;
					int index = 0;
				    for (int i = 0; i < listPreference.getEntryValues().length; i++) 
				    {
				    	 if (listPreference.getEntryValues()[i].equals(value.toString())) 
				    	 {
							 index = i;
							 break;
						 }
				    }
				     
				    preference.setSummary(listPreference.getEntries()[index]);
				    
				    return true;
				 }
			  });
				 
			 // Runs once at creation so the summaries are correct before any change event arrives.
			 updateSummaries(getPreferenceScreen().getSharedPreferences());
		 }
		 
		 @Override
		 public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) 
		 {
			  updateSummaries(prefs); 
		 }
		 
		 @Override
		 public final void onResume() 
		 {
		  // The listener is registered here and removed in onPause, so the two calls must stay
		  // paired to keep the listener from outliving the visible screen.
		  getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		  
		  super.onResume();
		 }
		 
		 @Override
		 public final void onPause() 
		 {
		  getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		  
		  super.onPause();
		 }
	 }
	 
	 @SuppressWarnings("deprecation")
	 @Override
	 protected void onCreate(Bundle savedInstanceState) 
	 {
		 super.onCreate(savedInstanceState);
		 // Replacing android.R.id.content makes the fragment fill the whole activity window
		 // without a layout file.
		 getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		 
		 activityInstance=this;
	 }
}
