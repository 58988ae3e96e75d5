/*
 * Loads the call history on a worker thread: it posts the stored username and password as form
 * fields, reads the reply's records array into records, and then shows them through CdrListAdapter
 * on the UI thread. Any failure along the way, from the network to a missing JSON key, ends in a
 * "No Record Found !" toast and no list.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Toast;

import com.voicebold.dialer.app.R;
import com.selsafen.ui2.adapter.CdrListAdapter;
import com.selsafen.ui2.model.CdrRecord;
import com.selsafen.utils.HttpUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The subscriber's call records from the operator's REST API. */
public class ListCDR extends Activity {
    final ArrayList<CdrRecord> records = new ArrayList<CdrRecord>();
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview);
        listView = (ListView) findViewById(R.id.list_view);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        new Thread(new Runnable() {
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("subscriberId", prefs.getString(AppConfig.userNamePrefKey, "")));
                params.add(new BasicNameValuePair("subscriberPwd", prefs.getString(AppConfig.passwordPrefKey, "")));
                try {
                    // The reply must be a JSON object holding a records array; each row needs
                    // Called-Number, Duration and Stop-Time, or getString throws and the whole
                    // load fails.
                    JSONArray rows = new JSONObject(HttpUtils.post(AppConfig.apiBaseUrl + "subscriber/callhistory", params))
                            .getJSONArray("records");
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        CdrRecord record = new CdrRecord();
                        // The row's Called-Number serves as both the number and the name.
                        record.number = record.name = row.getString("Called-Number");
                        record.duration = row.getString("Duration");
                        record.stopTime = row.getString("Stop-Time");
                        records.add(record);
                    }
                    // Views may only be touched on the UI thread, so the adapter is set there;
                    // records is filled completely before the post, so the UI thread sees every
                    // row.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            listView.setAdapter(new CdrListAdapter(ListCDR.this, records));
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "No Record Found !", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
}
