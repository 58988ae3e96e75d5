/*
 * Shared drawing state for letter avatars: a white, centered, anti-aliased light sans-serif paint,
 * with the font size and color palette read from resources. A reusable rect, canvas and one-char
 * buffer are kept alongside, and the system default app icon serves as a fallback bitmap.
 * getTileColor picks a palette entry from a string's hash, so the same string always gets the same
 * color.
 */
package com.selsafen.ui2;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.voicebold.dialer.app.R;

public final class LetterTile {
    public final int tileLetterFontSize;
    private final TypedArray colors;
    public final TextPaint textPaint = new TextPaint();
    public final Rect bounds = new Rect();
    public final Canvas canvas = new Canvas();
    public final char[] charBuffer = new char[1];

    public final Bitmap defaultIcon;

    public LetterTile(Context context) {
        Resources res = context.getResources();
        textPaint.setTypeface(Typeface.create("sans-serif-light",
                Typeface.NORMAL));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        colors = res.obtainTypedArray(R.array.letter_tile_colors);
        tileLetterFontSize = res.getDimensionPixelSize(R.dimen.tile_letter_font_size);
        defaultIcon = BitmapFactory.decodeResource(res, android.R.drawable.sym_def_app_icon);

    }

    public final int getTileColor(String str) {
        // Example: a hash of -13 gives abs 13, and 13 % 8 = 5, so palette entry 5 is used; str
        // must not be null.
        final int idx = Math.abs(str.hashCode()) % 8;
        return colors.getColor(idx, Color.BLACK);
    }

}
