/*
 * Fills a green anti-aliased disc centred in the view before ImageButton draws its icon, so the
 * icon sits on top of it; with the background transparent, only the disc shows behind the icon.
 */
package com.selsafen.ui2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** The round dial button: a green disc under its icon. */
public final class CircleButton extends ImageButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(46, 160, 67));
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is half the smaller side, so a 120 by 80 button gets a radius of 40.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
        super.onDraw(canvas);
    }
}
