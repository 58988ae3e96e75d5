/*
 * Shows recharge records as list rows with the balance before, the payment type, the date and the
 * amount. getView inflates a fresh row per position, reformats the record's timestamp into a
 * day-month-year date and cuts the amount to its first six characters.
 */
package com.selsafen.ui2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.voicebold.dialer.app.R;
import com.selsafen.ui2.model.RechargeRecord;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class RechargeHistoryAdapter extends ArrayAdapter<String> {
	private final Context context;
	ArrayList<RechargeRecord> items;
	/**
	 * Scratch value for the formatted date. getView sets it on every call before reading it, so
	 * nothing carries over from one row to the next.
	 */
	String dateText;

	public RechargeHistoryAdapter(Context context, ArrayList items) {
		super(context, R.layout.activity_recharge_history, items);
		this.context = context;
		this.items = items;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = inflater.inflate(R.layout.activity_recharge_history, parent, false);

		// The view with id before holds the balance before the recharge, and the view with id
		// after holds the payment type.
		TextView name = (TextView) rowView.findViewById(R.id.before);
		TextView number = (TextView) rowView.findViewById(R.id.after);
		TextView call_amt = (TextView) rowView.findViewById(R.id.call_amt);
        TextView call_sec = (TextView) rowView.findViewById(R.id.call_sec);
		RechargeRecord record = items.get(position);
		number.setText("PaymentType: "+record.paymentType);
		name.setText("Before Bal:$ "+record.balanceBefore);
  		try{
			   // dateTime is read as "yyyy-MM-dd HH:mm:ss" and rewritten as "dd MMM yyyy" in the
			   // default locale. A null dateTime becomes "null", fails to parse and shows no date.
			   SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			   Date result = df.parse(String.valueOf(record.dateTime));
			   df = new SimpleDateFormat("dd MMM yyyy");
			   dateText = df.format(result);
				}
		catch(ParseException pe){
			pe.printStackTrace();
			dateText = "";
		}
		call_sec.setText(dateText); 
		String amount = record.amount.toString();
  		// The amount is truncated, not rounded, to at most six characters: 12.345678 shows as
  		// $12.345 and 5.0 as $5.0.
  		call_amt.setText("$"+amount.substring(0, Math.min(6, amount.length())));

		return rowView;
	}

	
	}
