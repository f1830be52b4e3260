/*
 * Paints one glyph of the shared icon typeface as text, centred in the drawable's current bounds.
 * sizeDp sets both the intrinsic size and the bounds, while draw sizes the text to whatever bounds
 * a view assigns later.
 */
package de.calrorix.library.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * Draws one Font Awesome glyph, centred in its bounds. The size defaults to 24dp.
 */
public class FontawesomeDrawable extends Drawable {

	private final Context ctx;
	private final String text;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int size;

	public FontawesomeDrawable(Context ctx, Fontawesome.IconValue icon) {
		this.ctx = ctx;
		this.text = String.valueOf(icon.character);
		paint.setTypeface(Fontawesome.getTypeface(ctx));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStyle(Paint.Style.FILL);
		sizeDp(24);
	}

	public FontawesomeDrawable sizeDp(int dp) {
		// Converts density-independent pixels to pixels, cut down to a whole number by the cast:
		// for example, 24dp at density 2.0 gives 48.
		size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				ctx.getResources().getDisplayMetrics());
		setBounds(0, 0, size, size);
		invalidateSelf();
		return this;
	}

	public FontawesomeDrawable color(int color) {
		paint.setColor(color);
		invalidateSelf();
		return this;
	}

	@Override
	public int getIntrinsicWidth() {
		return size;
	}

	@Override
	public int getIntrinsicHeight() {
		return size;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		// Uses the smaller side as the text size, so the glyph also fits bounds that are not
		// square.
		paint.setTextSize(Math.min(bounds.width(), bounds.height()));
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// the glyph's vertical centre sits half way between ascent and descent
		float baseline = bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2;
		// For example, centre 24 with ascent -40 and descent 10 gives baseline 24 + 15 = 39.
		canvas.drawText(text, bounds.exactCenterX(), baseline, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Reported as translucent because only the glyph's pixels are painted.
		return PixelFormat.TRANSLUCENT;
	}
}
