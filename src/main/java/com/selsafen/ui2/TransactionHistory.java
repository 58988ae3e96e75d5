/*
 * Shows the subscriber's credit transfers for the last ten days. onCreate sets the title from the
 * stored header text and shows a blocking progress dialog. When the "nexgeold" preference is
 * absent or equal to its default, it starts a thread that posts the stored credentials and a date
 * range to the transfer-history endpoint. Each entry of the JSON "records" array becomes a
 * TransactionRecord, and the list goes to a TransferHistoryAdapter on the UI thread. Any failure
 * ends in showNoRecordDialog, whose OK button closes the activity.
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
import com.selsafen.ui2.adapter.TransferHistoryAdapter;
import com.selsafen.ui2.model.TransactionRecord;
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

public class TransactionHistory extends Activity {

    ListView listView;
    String mask = "****************";
    ProgressDialog progressDialog = null;
    String headerText = null;
    String userHost = null;
    ImageButton leftButton = null, rightButton = null;
    TextView titleView = null;
    SharedPreferences preferences = null;
    static ArrayList<TransactionRecord> transactions = new ArrayList<TransactionRecord>();

    /**
     * The dialog is built inside runOnUiThread because the load thread also calls this method. It
     * is not cancelable, so only OK dismisses it, and OK finishes the activity. Both callers run
     * after onCreate has created progressDialog, which is cancelled at the end.
     */
    public final void showNoRecordDialog() {

        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(TransactionHistory.this);
                builder.setTitle("Info");
                builder.setMessage("No Record Found !");
                builder.setCancelable(false);
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            }
        });
        progressDialog.cancel();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        // here we set our layout as the root view
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview);
        // here we load the listview from the layout file, done by call to findViewById (defined in activity class)
        listView = (ListView) findViewById(R.id.list_view);

        Button titleButton=(Button) findViewById(R.id.logo1);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        this.userHost = preferences.getString(AppConfig.userHostKey, "");
        headerText = preferences.getString(AppConfig.headerTextKey,
                null);
        // The default is null, so the title keeps its layout text unless a header has been stored.
        if (headerText!=null)
            titleButton.setText(headerText);


        // Not cancelable, so the user cannot leave the loading state by hand; it ends through
        // cancel on success or in showNoRecordDialog.
        progressDialog = new ProgressDialog(this, R.style.MyTheme);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading ...");
        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        progressDialog.show();

        // toDate is now, formatted to whole seconds. fromDate parses that string back and moves it
        // ten days earlier, keeping the same time of day. Parsing a string the same pattern has
        // just produced drops the milliseconds.
        SimpleDateFormat formatToDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final String toDate = formatToDate.format(new Date());

        SimpleDateFormat formatFromDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(formatFromDate.parse(toDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        calendar.add(Calendar.DATE,  -10);
        final String fromDate = formatFromDate.format(calendar.getTime());

        // Because the default equals the compared value, the request runs when the key is missing
        // or still holds "nexgeold". Any other stored value shows the no-record dialog without a
        // request.
        String old = preferences.getString(
                "nexgeold","nexgeold");

        if (old.equals("nexgeold")) {
            new Thread(new Runnable() {
                public void run() {

                    // The static field is replaced with a fresh list, and the final local lets the
                    // UI runnable below capture that same list.
                    final ArrayList<TransactionRecord> loaded = transactions = new ArrayList<TransactionRecord>();
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("subscriberId", preferences.getString(AppConfig.userNamePrefKey, "")));
                    nameValuePairs.add(new BasicNameValuePair("subscriberPwd", preferences.getString(AppConfig.passwordPrefKey, "")));
                    nameValuePairs.add(new BasicNameValuePair("fromdate", fromDate ));
                    nameValuePairs.add(new BasicNameValuePair("todate", toDate));

                    try {
                        String url_rest = AppConfig.apiBaseUrl + "subscriber/transferhistory";
                        // getJSONArray throws if "records" is missing or is not an array, and
                        // getString throws if any record lacks one of the four fields. Either way
                        // the whole load goes to the catch, so one malformed record shows no
                        // records at all.
                        String result = HttpUtils.post(url_rest, nameValuePairs);
                        JSONObject jsonResp = new JSONObject(result);
                        JSONArray jArray = jsonResp.getJSONArray("records");
                        TransactionRecord transaction = null;
                        for (int i = 0; i < jArray.length(); i++) {
                            transaction = new TransactionRecord();
                            JSONObject jObject = jArray.getJSONObject(i);
                            transaction.receiver = jObject.getString("To-Account");
                            transaction.dateTime = jObject.getString("Transferred-Date");
                            transaction.amount = jObject.getString("Amount");
                            transaction.sender = jObject.getString("From-Account");
                            loaded.add(transaction);
                        }

                        // The progress dialog is cancelled from this worker thread before the list
                        // is handed to the UI thread.
                        progressDialog.cancel();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Divider color comes from the barLightColor resource, with a
                                // height of 1 pixel.
                                listView.setDivider(new ColorDrawable(getApplicationContext().getResources().getColor(R.color.barLightColor)));

                                // Set divider height.
                                listView.setDividerHeight(1);
                                // Create the adapter for the ListView and pass the
                                // transaction list to it

                                TransferHistoryAdapter adapter = new TransferHistoryAdapter(TransactionHistory.this, loaded);

                                listView.setAdapter(adapter);
                                listView.setCacheColorHint(Color.rgb(36, 33, 32));
                            }
                        });

                    } catch (Exception e) {

                        // Network, JSON and missing-field errors all end here with the same
                        // dialog.
                        showNoRecordDialog();
                    }
                }
            }).start();
        }
        else
        {
            showNoRecordDialog();
        }
    }
}
