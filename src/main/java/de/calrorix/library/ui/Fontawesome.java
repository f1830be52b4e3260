/*
 * Loads the icon font from the app's assets once and keeps it in a static field. setIcon shows an
 * icon by giving a TextView that typeface and, as its text, the constant's single character.
 * FontawesomeDrawable draws with the same cached typeface.
 */
package de.calrorix.library.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Icons of the Font Awesome 4 icon font (assets/fontawesome-webfont.ttf), shown as one glyph of
 * text.
 */
public class Fontawesome {

	private static final String FONT_ASSET = "fontawesome-webfont.ttf";

	private static Typeface typeface;

	public enum IconValue {
		fa_angle_left('\uf104'),
		fa_angle_right('\uf105'),
		fa_briefcase('\uf0b1'),
		fa_calendar('\uf073'),
		fa_check('\uf00c'),
		fa_edit('\uf044'),
		fa_exchange('\uf0ec'),
		fa_exclamation_circle('\uf06a'),
		fa_group('\uf0c0'),
		fa_info_circle('\uf05a'),
		fa_male('\uf183'),
		fa_map_marker('\uf041'),
		/**
		 * Has the same code point as fa_edit, so both constants draw the same glyph.
		 */
		fa_pencil_square_o('\uf044'),
		fa_thumbs_down('\uf165'),
		fa_thumbs_o_down('\uf088'),
		fa_thumbs_o_up('\uf087'),
		fa_thumbs_up('\uf164'),
		fa_ticket('\uf145'),
		fa_times('\uf00d');

		final char character;

		IconValue(char character) {
			this.character = character;
		}
	}

	/**
	 * Synchronized so that concurrent first calls create the typeface only once; the assets are
	 * read through the application context.
	 */
	static synchronized Typeface getTypeface(Context ctx) {
		if (typeface == null) {
			typeface = Typeface.createFromAsset(ctx.getApplicationContext().getAssets(), FONT_ASSET);
		}
		return typeface;
	}

	public static void setIcon(TextView textView, IconValue icon) {
		textView.setTypeface(getTypeface(textView.getContext()));
		textView.setText(String.valueOf(icon.character));
	}
}
