/*
 * Turns a list of call detail records into list rows showing the name, the number, the call
 * duration as hh:mm:ss and a contact photo. getView inflates a fresh row for each position,
 * formats the duration from seconds and calls loadContactPhoto. That method looks the number up in
 * the contacts provider and falls back to the unknown drawable when there is no photo or it cannot
 * be read.
 */
package com.selsafen.ui2.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.voicebold.dialer.app.R;
import com.selsafen.ui2.model.CdrRecord;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public final class CdrListAdapter extends ArrayAdapter<String> {

	private final Context context;
	/**
	 * The same list goes to the superclass for the row count and is read here by position as
	 * CdrRecord.
	 */
	ArrayList<CdrRecord> items;

	public CdrListAdapter(Context context, ArrayList items) {
		super(context, R.layout.activity_cdrlist, items);
		this.context = context;
		this.items = items;
	}
	
	/**
	 * Returns the first matching contact's photo for the number. It returns the unknown drawable
	 * instead when no contact matches, when the photo URI is null or empty, or when loading the
	 * image throws.
	 */
	private Bitmap loadContactPhoto(String number) {
        ContentResolver cr = getContext().getApplicationContext().getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);
        String photouri = null;
        if (cursor.moveToFirst()) photouri = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
        cursor.close();
        Bitmap bitmap;
        if (photouri != null && !photouri.equals("")) {
            try {
                bitmap = MediaStore.Images.Media.getBitmap(cr, Uri.parse(photouri));
            }
            catch (FileNotFoundException e) {bitmap  = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.unknown);}
            catch (IOException e)           {bitmap  = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.unknown);}
            catch (Exception e)             {bitmap  = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.unknown);}
        }
        else {bitmap  = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.unknown);}
        return bitmap;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = inflater.inflate(R.layout.activity_cdrlist, parent, false);

		TextView name = (TextView) rowView.findViewById(R.id.name);
		TextView number = (TextView) rowView.findViewById(R.id.number);
		ImageView logo = (ImageView) rowView.findViewById(R.id.contact_logo);
        TextView call_sec = (TextView) rowView.findViewById(R.id.call_sec);
		CdrRecord record = items.get(position);
		number.setText(record.number);
		name.setText(record.name);	
		// duration is decimal text holding whole seconds, and parseInt throws on anything else.
		// Seconds and minutes are taken mod 60 and hours are not capped: 3725 gives 1 hour, 2
		// minutes and 5 seconds, while 360000 gives 100 hours.
		int seconds = Integer.parseInt(record.duration)%60;
		int minutes = (Integer.parseInt(record.duration)/60) % 60;
		int hours = (Integer.parseInt(record.duration)/60) / 60;		
		
		// Each part is zero-padded to two digits, so 3725 shows as 01:02:05; hours of 100 or more
		// widen to three digits.
		Spannable recordText = new SpannableString(""+String.format("%02d", hours)+":"+String.format("%02d", minutes)+":"
		+String.format("%02d", seconds));
		// The whole duration text is right-aligned, shown at 70 percent size and coloured dark
		// grey.
		recordText.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, recordText.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
		recordText.setSpan(new RelativeSizeSpan(0.7f), 0, recordText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
		recordText.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, recordText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        call_sec.setText(recordText);
        
        Spannable stopTimeText = new SpannableString(record.stopTime);
        stopTimeText.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, stopTimeText.length(),
        		Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        stopTimeText.setSpan(new RelativeSizeSpan(0.7f), 0, stopTimeText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);   
        stopTimeText.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, stopTimeText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Runs a contacts query, and possibly a photo decode, for every row displayed.
        logo.setImageBitmap(loadContactPhoto(record.number));

		return rowView;
	}


}
