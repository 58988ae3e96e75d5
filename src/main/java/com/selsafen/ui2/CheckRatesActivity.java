/*
 * Looks up call rates for a country code. The button handler checks the field, shows a progress
 * dialog and, when the stored preference holds its default, starts a thread that posts the
 * subscriber id and the trimmed code to the checkrates endpoint. Records from a successful JSON
 * reply become RateEntry items that a new CheckRatesAdapter shows in the list. Any other status,
 * any exception, or a non-default preference leads to showNoDetails, which shows a dialog and
 * closes the activity when OK is pressed.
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
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.voicebold.dialer.app.R;
import com.selsafen.ui2.adapter.CheckRatesAdapter;
import com.selsafen.ui2.model.RateEntry;
import com.selsafen.utils.HttpUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CheckRatesActivity extends Activity {

    String mask = "****************";

    /**
     * Static, so all instances share it; each search fills a new list, so a list an adapter shows
     * is not changed.
     */
    static ArrayList<RateEntry> rateEntries = new ArrayList<RateEntry>();

    EditText countryCodeField;

    ListView ratesList;

    /**
     * Created on each valid click and cancelled from the worker thread or by showNoDetails; it is
     * null before the first click.
     */
    ProgressDialog progressDialog = null;

    String logoText = null;
    String savedHost = null;
    ImageButton backButton = null;
    ImageButton homeButton = null;
    TextView titleView = null;
    SharedPreferences prefs = null;

    LinkedHashMap<String, String> cache = new LinkedHashMap<String, String>();

    /**
     * Shows a error dialog with default error message
     */
    public final void showNoDetails(){
	    // The dialog is built on the UI thread so this method can be called from the worker
	    // thread. The progress dialog is cancelled directly on the calling thread and must already
	    // exist, which the click handler ensures. Pressing OK finishes the activity.
	    runOnUiThread(new Runnable() {
		    public void run() {
			    AlertDialog.Builder alertbox = new AlertDialog.Builder(CheckRatesActivity.this);
			    alertbox.setTitle("Info");
			    alertbox.setMessage("No Details Found !");
			    alertbox.setCancelable(false);
			    alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface arg0, int arg1) {
					    CheckRatesActivity.this.finish();
				    }
			    });
			    alertbox.create().show();
		    }

	    });
	    progressDialog.cancel();
    }

    /**
     * Creates a new activity to check rates
     * @param savedInstanceState The bundle data
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listvieew_rates);

        ratesList = (ListView) findViewById(R.id.list_view);

        Button titleTextView = (Button) findViewById(R.id.logo1);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        savedHost = prefs.getString(AppConfig.userHostKey, "");
        logoText = prefs.getString(AppConfig.headerTextKey, null);
        // The stored header text replaces the title button's text only when one is present.
        if (logoText != null)
            titleTextView.setText(logoText);

        Button checkRatesButton = (Button) findViewById(R.id.checkratesbtn);
        countryCodeField = (EditText) findViewById(R.id.checkratesTxt);

        // On click of Check Rates Button
        checkRatesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only an empty field is rejected; a field of spaces passes here but is trimmed
                // before sending, so it sends an empty code.
                if (!countryCodeField.getText().toString().equals("")) {
                    progressDialog = new ProgressDialog(CheckRatesActivity.this, R.style.MyTheme);
                    progressDialog.setCancelable(false);
                    progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                    progressDialog.setMessage("Loading ...");
                    progressDialog.show();
                    // The preference is read with its own key as the default, so the lookup runs
                    // when the key is unset or holds that same value; anything else goes straight
                    // to showNoDetails.
                    if (prefs.getString("nexgeold", "nexgeold").equals("nexgeold")) {

                        new Thread(new Runnable() {
                            public void run() {

                                // A fresh list is assigned to the static field and captured in
                                // entries, so the UI runnable below uses this search's list even
                                // if a later search replaces the static one.
                                final ArrayList<RateEntry> entries = rateEntries = new ArrayList<RateEntry>();


                                List<NameValuePair> postData = new ArrayList<NameValuePair>(2);
                                postData.add(new BasicNameValuePair("subscriberId", prefs.getString(AppConfig.userNamePrefKey, "")));
                                postData.add(new BasicNameValuePair("countrycode", countryCodeField.getText().toString().trim()));
                                try {

                                    // The returned string is parsed as JSON, and any exception
                                    // from the post or from parsing reaches the catch, which calls
                                    // showNoDetails.
                                    String response = HttpUtils.post(AppConfig.apiBaseUrl + "subscriber/checkrates", postData);

                                    final JSONObject obj = new JSONObject(response);
                                    // For any other status, showNoDetails runs, and the steps
                                    // below still cancel the progress dialog and install an
                                    // adapter over the empty list.
                                    if (obj.getString("status").equals("success")) {
                                        JSONArray dataArray = obj.getJSONArray("records");
                                        // Each record needs CountryName and Rate; a missing key
                                        // throws into the catch, and entries added before it stay
                                        // in entries.
                                        for (int i = 0; i < dataArray.length(); i++) {
                                            RateEntry entry = new RateEntry();
                                            JSONObject jsonObj = dataArray.getJSONObject(i);
                                            entry.country = jsonObj
                                                    .getString("CountryName");
                                            entry.rate = jsonObj.getString("Rate");
                                            entries.add(entry);
                                        }
                                    } else
                                        showNoDetails();
                                    // Cancelled from the worker thread before the list update is
                                    // posted to the UI thread.
                                    progressDialog.cancel();
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            // Runs on the UI thread, where list views must be
                                            // changed; the divider and cache colour are set again
                                            // on every search.
                                            ratesList.setDivider(new ColorDrawable(getApplicationContext().getResources().getColor(R.color.barLightColor)));
                                            ratesList.setDividerHeight(1);
                                            // A new adapter over this search's list is built for
                                            // every search.
                                            CheckRatesAdapter adapter = new CheckRatesAdapter(CheckRatesActivity.this, entries);
                                            ratesList.setAdapter(adapter);
                                            ratesList.setCacheColorHint(Color.rgb(36, 33, 32));
                                        }
                                    });
                                } catch (Exception e) {
                                    // Any failure after the progress dialog appeared ends here, so
                                    // showNoDetails cancels that dialog and offers to close the
                                    // screen.
                                    showNoDetails();
                                }
                            }
                        }).start();
                    } else {
                        showNoDetails();
                    }
                } else {
                    // An empty field shows a centred toast and sends no request.
                    Toast toast = Toast.makeText(getApplicationContext(), "Enter valid Countrycode !", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

            }
        });
    }

}
