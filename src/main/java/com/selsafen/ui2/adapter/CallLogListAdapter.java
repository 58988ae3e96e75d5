/*
 * Turns a list of call log records into list rows. Each row shows the caller's name with a repeat
 * count, the number, a time and a date in small dark grey right-aligned text, and an avatar. For
 * each row, getView inflates a fresh layout, fills it from the record at that position and asks
 * loadContactOrLetterTile for the avatar. That method queries the contacts provider on every call.
 * The avatar is the contact's photo when one exists, otherwise a coloured tile with the name's
 * first letter, or the launcher icon when the name is empty.
 */
package com.selsafen.ui2.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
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
import com.selsafen.ui2.LetterTile;
import com.selsafen.ui2.model.CallLogRecord;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public final class CallLogListAdapter extends ArrayAdapter<String> {

	private final Context context;
	/**
	 * The same list is handed to the superclass, which supplies the row count; it is kept here
	 * typed as records so getView can read their fields by position.
	 */
	ArrayList<CallLogRecord> items;

	public CallLogListAdapter(Context context, ArrayList items) {
		super(context, R.layout.activity_callloglist, items);
		this.context = context;
		this.items = items;
	}
	
	/**
	 * Builds the avatar in three tiers: a contact photo found by number, then a letter tile for a
	 * non-empty name, then the launcher icon for an empty name. A name starting with anything
	 * other than an ASCII letter or digit gets the tile colour with the default icon drawn over
	 * it.
	 */
	private Bitmap loadContactOrLetterTile(String number,String contactName) {
        ContentResolver cr = getContext().getApplicationContext().getContentResolver();
        // PhoneLookup matches the encoded number against contact phone numbers, and only the first
        // matching row's PHOTO_URI is read.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);
        String photouri = null;
        if (cursor.moveToFirst()) photouri = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
        cursor.close();
        if (photouri != null && !photouri.equals("")) {
            try {
                return MediaStore.Images.Media.getBitmap(cr, Uri.parse(photouri));
            }
            // on failure fall back to a letter tile or the default icon
            catch (FileNotFoundException e) {}
            catch (IOException e)           {}
            catch (Exception e)             {}
        }
        Bitmap bitmap;
        	// The tile path needs at least one character, because charAt(0) below reads the first
        	// one.
        	if(!contactName.equalsIgnoreCase(""))
        	{
        		LetterTile tile = new LetterTile(context);
        		// The name picks the tile colour, so a contact keeps its colour on every redraw.
        		String key = contactName;
        		final String displayName = contactName;
        		final int tileWidth = context.getResources().getDimensionPixelSize(R.dimen.letter_tile_size);
                final int tileHeight = context.getResources().getDimensionPixelSize(R.dimen.letter_tile_size);
                // The tile is a square bitmap, letter_tile_size pixels on each side, drawn through
                // the LetterTile's canvas once that canvas is pointed at this bitmap.
                bitmap = Bitmap.createBitmap(tileWidth, tileHeight, Bitmap.Config.ARGB_8888);
        		final char firstChar = displayName.charAt(0);
        		final Canvas c = tile.canvas;
        		c.setBitmap(bitmap);
        		c.drawColor(tile.getTileColor(key));
        	             // Draw letter tile.
        		final boolean drawLetter =(('A' <= firstChar && firstChar <= 'Z') || ('a' <= firstChar && firstChar <= 'z')||
        				('0' <= firstChar && firstChar <= '9'));
        		if (drawLetter) {
        		                // Lower-case letters are drawn upper-case, so 'm' and 'M' produce
        		                // the same tile.
        		                tile.charBuffer[0] = Character.toUpperCase(firstChar);
        		                tile.textPaint.setTextSize(tile.tileLetterFontSize);
        		                tile.textPaint.getTextBounds(tile.charBuffer, 0, 1, tile.bounds);
        		                // The baseline sits half the glyph's height below the centre, so a
        		                // letter without a descender is vertically centred. In a 40-pixel
        		                // tile with a 20-pixel glyph, the baseline is at y 30 and the
        		                // glyph spans 10 to 30.
        		                c.drawText(tile.charBuffer, 0, 1, 0 + tileWidth / 2, 0 + tileHeight / 2
        		                        + (tile.bounds.bottom - tile.bounds.top) / 2, tile.textPaint);
        		            } else {
        		                // Draw default image.
        		                c.drawBitmap(tile.defaultIcon, 0, 0, null);
        		            }
        	}
        	else
        	bitmap  = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_launcher);
        return bitmap;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = inflater.inflate(R.layout.activity_callloglist, parent, false);

		TextView name = (TextView) rowView.findViewById(R.id.name);
		TextView number = (TextView) rowView.findViewById(R.id.number);
		TextView call_Time = (TextView) rowView.findViewById(R.id.call_Time);
		ImageView logo = (ImageView) rowView.findViewById(R.id.logo);
        TextView call_date = (TextView) rowView.findViewById(R.id.call_date);

		CallLogRecord record = items.get(position);

		// callCount is compared as text. Any value other than "1", such as "3", shows as
		// "Name(3)", while "1" shows the name alone.
		if(!record.callCount.equals("1"))
			name.setText(record.name+"("+record.callCount+")");
		else
			name.setText(record.name);
        
		// The time here, and the call date below, get the same three spans over their whole
		// length: right-aligned, 70 percent of the view's text size and dark grey.
		Spannable recordText = new SpannableString(record.callTime);
		recordText.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, recordText.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
		recordText.setSpan(new RelativeSizeSpan(0.7f), 0, recordText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
		recordText.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, recordText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
 
        Spannable date = new SpannableString(record.date);
          date.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0,
        		         		date.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        date.setSpan(new RelativeSizeSpan(0.7f), 0, date.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);   
        date.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, date.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        number.setText(TextUtils.concat(record.number));
        call_Time.setText(recordText);
        
        Spannable callDateText = new SpannableString(record.callDate);
        callDateText.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0,
        		callDateText.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        callDateText.setSpan(new RelativeSizeSpan(0.7f), 0, callDateText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);   
        callDateText.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, callDateText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        call_date.setText(callDateText);

		// The avatar is rebuilt for every row displayed, including a contacts query and possibly a
		// photo decode.
		logo.setImageBitmap(loadContactOrLetterTile(record.number,record.name));

		return rowView;
	}
}
