/*
 * Shows rate entries as list rows, one per entry, each with the country and its rate behind fixed
 * labels. getView inflates a fresh row for each position and reads the entry from the same list
 * the superclass counts.
 */
package com.selsafen.ui2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.voicebold.dialer.app.R;
import com.selsafen.ui2.model.RateEntry;

import java.util.ArrayList;

public final class CheckRatesAdapter extends ArrayAdapter<String> {

	private final Context context;
	ArrayList<RateEntry> items;

	public CheckRatesAdapter(Context context, ArrayList items) {
		super(context, R.layout.activity_checkrates, items);
		this.context = context;
		this.items = items;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = inflater.inflate(R.layout.activity_checkrates, parent, false);
 
		TextView country = (TextView) rowView.findViewById(R.id.country);
		TextView rate = (TextView) rowView.findViewById(R.id.rate);
		RateEntry record = items.get(position);
		// Both values are concatenated as they are, so a null field shows as "null" after its
		// label.
		country.setText("Country: "+record.country);
		rate.setText("Rate: "+record.rate);
		return rowView;
	}


}
