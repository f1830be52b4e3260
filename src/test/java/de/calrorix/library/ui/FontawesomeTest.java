/*
 * Renders Fontawesome icons under Robolectric's native graphics mode, so glyph checks and bitmap
 * pixels come from real drawing. One test checks that setIcon puts a single code point into a
 * TextView together with a typeface that can draw it. The other draws a FontawesomeDrawable into a
 * bitmap of its intrinsic size and counts the pixels in its colour.
 */
package de.calrorix.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontawesomeTest {

    @Test
    public void iconIsTheFontsGlyphInTheIconFont() {
        Context ctx = RuntimeEnvironment.getApplication();
        TextView tv = new TextView(ctx);
        Fontawesome.setIcon(tv, Fontawesome.IconValue.fa_thumbs_up);

        assertEquals("\uf164", tv.getText().toString());
        Paint paint = new Paint();
        // The default typeface has no glyph for this code point, so the true result below can only
        // come from the typeface that setIcon applied.
        assertFalse(paint.hasGlyph("\uf164"));
        paint.setTypeface(tv.getTypeface());
        assertTrue(paint.hasGlyph("\uf164"));
    }

    @Test
    public void drawableDrawsTheGlyphInItsColourAndSize() {
        Context ctx = RuntimeEnvironment.getApplication();
        FontawesomeDrawable drawable = new FontawesomeDrawable(ctx, Fontawesome.IconValue.fa_check).sizeDp(40).color(Color.RED);
        // The 40 dp size is converted with the display density; at density 1.5 it becomes 60
        // pixels, which is the bitmap side used below.
        int size = Math.round(40 * ctx.getResources().getDisplayMetrics().density);
        assertEquals(size, drawable.getIntrinsicWidth());

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        int red = 0;
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                if (bitmap.getPixel(x, y) == Color.RED) {
                    red++;
                }
            }
        }
        // More than a tenth of the pixels must be exactly red; for a 60 pixel side that means over
        // 360 of 3600.
        assertTrue(red > size * size / 10);
    }
}
