/*
 * Reads every contacts_log row on the UI thread when the screen is created, copies each into a
 * CallLogRecord, closes the cursor and the database, and lists the copies. A tap returns that
 * row's number to the calling activity with RESULT_OK and closes the screen.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.voicebold.dialer.app.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.ui2.adapter.CallLogListAdapter;
import com.selsafen.ui2.model.CallLogRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/** The calls logged in contacts_log, newest first; the one chosen goes back as "result". */
public class ListCallLogs extends Activity {
    final ArrayList<CallLogRecord> records = new ArrayList<CallLogRecord>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview);
        CallLogHelper helper = new CallLogHelper(this);
        Cursor c = helper.runQuery("select contact_id, name, noOfTimes, time from contacts_log order by _id desc");
        while (c.moveToNext()) {
            CallLogRecord record = new CallLogRecord();
            record.number = c.getString(0);
            // A null name becomes "" so the adapter always gets text.
            record.name = c.getString(1) == null ? "" : c.getString(1);
            record.callCount = c.getString(2);
            // time holds epoch milliseconds, shown as hours and minutes and as day, month name and
            // year, in the device's default zone and locale; date and callDate get the same text.
            Date time = new Date(c.getLong(3));
            record.callTime = new SimpleDateFormat("HH:mm").format(time);
            record.date = record.callDate = new SimpleDateFormat("dd MMM yyyy").format(time);
            records.add(record);
        }
        c.close();
        // The rows are already copied, so the database can close before the adapter is built.
        helper.database.close();
        ListView list = (ListView) findViewById(R.id.list_view);
        list.setAdapter(new CallLogListAdapter(this, records));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().putExtra("result", records.get(position).number));
                finish();
            }
        });
    }
}
